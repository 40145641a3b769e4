/*
 * Binds the generic UI message to AssistantMetadata for assistant conversations.
 */
package run.halo.ai.editor.assistant.ui;

import run.halo.ai.core.ui.UIMessage;

public class AssistantUIMessage extends UIMessage<AssistantMetadata> {
}
