package run.halo.ai.providers.inkai.api.paraphrase;

import lombok.Getter;

/**
 * Each task string equals its constant name. ParaphraseTaskMapping ties each task to an editor
 * prompt.
 */
@Getter
public enum ParaphraseTask {
    // REVISE - revise the text
    REVISE("REVISE"),
    // CORRECT_GRAMMAR - correct grammar
    CORRECT_GRAMMAR("CORRECT_GRAMMAR"),
    // SUMMARY - summary the text
    SUMMARY("SUMMARY"),
    // ELABORATE - elaborate the text
    ELABORATE("ELABORATE"),
    // EXPLAIN - explain the text
    EXPLAIN("EXPLAIN"),
    // CONTINUE_WRITING - continue writing given text
    CONTINUE_WRITING("CONTINUE_WRITING");

    private final String task;

    ParaphraseTask(String task) {
        this.task = task;
    }
}
