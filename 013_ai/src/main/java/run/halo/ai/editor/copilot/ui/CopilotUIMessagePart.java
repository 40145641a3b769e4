package run.halo.ai.editor.copilot.ui;

import run.halo.ai.core.ui.UIMessagePart;

/**
 * Carries no fields; only the type string identifies this part.
 */
public class CopilotUIMessagePart implements UIMessagePart {
    @Override
    public String getType() {
        return "";
    }
}
