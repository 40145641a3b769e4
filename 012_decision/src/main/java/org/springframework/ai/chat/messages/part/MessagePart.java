package org.springframework.ai.chat.messages.part;

/**
 * One piece of a message's content: text, media, a tool call or a tool result.
 */
public sealed interface MessagePart permits TextPart, MediaPart, ToolCallPart, ToolResultPart {

}
