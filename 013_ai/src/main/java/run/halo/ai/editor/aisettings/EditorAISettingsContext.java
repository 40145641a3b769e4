/*
 * Request body for the AI-settings route. It names the target through refName, can carry that
 * target's content, a message history, an optional prompt and a trigger, and lists which settings
 * to generate. The id has only a setter because getId() is written by hand to satisfy UIContext.
 */
package run.halo.ai.editor.aisettings;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import run.halo.ai.core.UIContext;
import run.halo.ai.editor.assistant.ui.AssistantUIMessage;

public class EditorAISettingsContext implements UIContext<AssistantUIMessage> {

    @Setter
    private String id;

    @NotNull
    @Getter
    @Setter
    private String refName;

    @Getter
    @Setter
    private String refContent;

    /**
     * If the client leaves this field out, all five setting types are requested. If it sends an
     * empty array, none are requested.
     */
    @Getter
    @Setter
    private EditorAISettingsType[] types = new EditorAISettingsType[] {
        EditorAISettingsType.TITLE,
        EditorAISettingsType.SLUG,
        EditorAISettingsType.CATEGORIES,
        EditorAISettingsType.TAGS,
        EditorAISettingsType.EXCERPT
    };

    @Getter
    @Setter
    private List<AssistantUIMessage> messages;

    @Nullable
    @Getter
    @Setter
    private String prompt;

    @Getter
    @Setter
    private String trigger;

    @Override
    public String getId() {
        return id;
    }
}
