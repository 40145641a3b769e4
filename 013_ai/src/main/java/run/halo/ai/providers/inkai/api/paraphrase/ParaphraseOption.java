package run.halo.ai.providers.inkai.api.paraphrase;

import lombok.Builder;

import run.halo.ai.providers.inkai.api.TargetLanguage;

/**
 * It is created only through the generated builder, and no accessors are declared here.
 */
@Builder
public class ParaphraseOption {
    // the paraphrase task.
    private ParaphraseTask task;
    // the target language.
    private TargetLanguage targetLanguage;
}
