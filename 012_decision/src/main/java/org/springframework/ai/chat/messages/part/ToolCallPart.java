/*
 * Wraps one tool call made by an assistant message as a message part.
 */
package org.springframework.ai.chat.messages.part;

import org.springframework.ai.chat.messages.AssistantMessage;

public record ToolCallPart(AssistantMessage.ToolCall toolCall) implements MessagePart {

}
