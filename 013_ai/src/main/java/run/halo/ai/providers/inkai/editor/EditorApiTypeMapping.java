/*
 * Sorts editor assistant prompts into three request kinds (chat, paraphrase and translate), and
 * resolves a prompt to the kind whose list contains it.
 */
package run.halo.ai.providers.inkai.editor;

import java.util.Arrays;

import lombok.Getter;

import run.halo.ai.editor.assistant.EditorAssistantPrompt;

@Getter
public enum EditorApiTypeMapping {
    CHAT(new EditorAssistantPrompt[] {
        EditorAssistantPrompt.CUSTOM_WRITE,
        EditorAssistantPrompt.CUSTOM_EDIT,
        EditorAssistantPrompt.CHANGE_TONE
    }),
    PARAPHRASE(new EditorAssistantPrompt[] {
        EditorAssistantPrompt.IMPROVE_WRITING,
        EditorAssistantPrompt.FIX_SPELLING_AND_GRAMMAR,
        EditorAssistantPrompt.MAKE_LONGER,
        EditorAssistantPrompt.SUMMARIZE,
        EditorAssistantPrompt.EXPLAIN_THIS,
        EditorAssistantPrompt.CONTINUE_WRITING
    }),
    TRANSLATE(new EditorAssistantPrompt[] {
        EditorAssistantPrompt.TRANSLATE
    });

    private final EditorAssistantPrompt[] types;

    EditorApiTypeMapping(EditorAssistantPrompt[] types) {
        this.types = types;
    }

    /**
     * Scans the constants in declaration order and returns the first whose array holds the value.
     * A prompt found in no list, or null, falls back to CHAT, so this never returns null.
     */
    public static EditorApiTypeMapping mapping(EditorAssistantPrompt value) {
        for (EditorApiTypeMapping mapping : values()) {
            if (Arrays.asList(mapping.types).contains(value)) {
                return mapping;
            }
        }
        return CHAT;
    }
}
