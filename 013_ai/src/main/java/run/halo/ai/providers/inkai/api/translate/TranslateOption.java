/*
 * Mutable data holder for one target language, set through the all-arguments constructor or the
 * generated setters.
 */
package run.halo.ai.providers.inkai.api.translate;

import lombok.AllArgsConstructor;
import lombok.Data;

import run.halo.ai.providers.inkai.api.TargetLanguage;

@Data
@AllArgsConstructor
public class TranslateOption {
    // the target language.
    private TargetLanguage targetLanguage;
}
