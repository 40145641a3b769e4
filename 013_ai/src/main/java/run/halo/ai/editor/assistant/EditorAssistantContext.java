/*
 * Carries one editor-assistant request through the UIContext contract: the prompt type, the editor
 * state, earlier AssistantUIMessage turns, and optional metadata, prompt text and trigger.
 */
package run.halo.ai.editor.assistant;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import run.halo.ai.core.UIContext;
import run.halo.ai.editor.EditorContext;
import run.halo.ai.editor.assistant.ui.AssistantUIMessage;

public class EditorAssistantContext implements UIContext<AssistantUIMessage> {
    @Getter
    @Setter
    private String id;

    @NotEmpty
    @Getter
    @Setter
    private EditorAssistantPrompt type;

    @NotEmpty
    @Getter
    @Setter
    private EditorContext context;

    /**
     * Earlier conversation turns, each carrying AssistantMetadata.
     */
    @Getter
    @Setter
    private List<AssistantUIMessage> messages;

    @Getter
    @Setter
    private Map<String, Object> metadata;

    @Getter
    @Setter
    private String prompt;

    @Getter
    @Setter
    private String trigger;
}
