package run.halo.ai.editor.assistant.ui;

import run.halo.ai.core.ui.UIMessagePart;

/**
 * Carries no fields; only the type string identifies this part.
 */
public class AssistantUIMessagePart implements UIMessagePart {
    @Override
    public String getType() {
        return "";
    }
}
