package org.springframework.ai.chat.messages.part;

import java.util.List;

/**
 * The result of the tool call {@code id}, as parts; {@code isError} marks a failed call.
 */
public record ToolResultPart(String id, String name, List<MessagePart> content, boolean isError)
		implements MessagePart {

}
