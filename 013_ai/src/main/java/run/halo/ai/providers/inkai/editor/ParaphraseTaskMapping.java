/*
 * Pairs each of the six paraphrase tasks one to one with the editor prompt it serves, and looks up
 * the pair for a given prompt.
 */
package run.halo.ai.providers.inkai.editor;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import run.halo.ai.editor.assistant.EditorAssistantPrompt;
import run.halo.ai.providers.inkai.api.paraphrase.ParaphraseTask;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum ParaphraseTaskMapping {
    REVISE(ParaphraseTask.REVISE, EditorAssistantPrompt.IMPROVE_WRITING),
    CORRECT_GRAMMAR(ParaphraseTask.CORRECT_GRAMMAR, EditorAssistantPrompt.FIX_SPELLING_AND_GRAMMAR),
    ELABORATE(ParaphraseTask.ELABORATE, EditorAssistantPrompt.MAKE_LONGER),
    SUMMARY(ParaphraseTask.SUMMARY, EditorAssistantPrompt.SUMMARIZE),
    EXPLAIN(ParaphraseTask.EXPLAIN, EditorAssistantPrompt.EXPLAIN_THIS),
    CONTINUE_WRITING(ParaphraseTask.CONTINUE_WRITING, EditorAssistantPrompt.CONTINUE_WRITING);

    private final ParaphraseTask task;
    private final EditorAssistantPrompt type;

    /**
     * Compares each constant's prompt with equals and returns the first match. Prompts outside the
     * six, such as CUSTOM_WRITE or TRANSLATE, and null all give null, so callers must check the
     * result before calling getTask.
     */
    public static ParaphraseTaskMapping mapping(EditorAssistantPrompt value) {
        for (ParaphraseTaskMapping mapping : values()) {
            if (mapping.getType().equals(value)) {
                return mapping;
            }
        }
        return null;
    }
}
