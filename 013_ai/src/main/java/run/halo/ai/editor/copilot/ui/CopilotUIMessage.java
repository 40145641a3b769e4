/*
 * Binds the generic UI message type to CopilotMetadata for copilot.
 */
package run.halo.ai.editor.copilot.ui;

import run.halo.ai.core.ui.UIMessage;

public class CopilotUIMessage extends UIMessage<CopilotMetadata> {
}
