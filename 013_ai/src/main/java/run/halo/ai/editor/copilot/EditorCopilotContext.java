package run.halo.ai.editor.copilot;

import jakarta.validation.constraints.NotNull;
import java.util.List;

import lombok.Data;

import run.halo.ai.core.UIContext;
import run.halo.ai.editor.EditorContext;
import run.halo.ai.editor.copilot.ui.CopilotUIMessage;

/**
 * Request context of an inline completion: the text around the cursor.
 */
@Data
public class EditorCopilotContext implements UIContext<CopilotUIMessage> {

    private String id;

    @NotNull
    private EditorContext context;

    private List<CopilotUIMessage> messages;

    private String trigger;
}
