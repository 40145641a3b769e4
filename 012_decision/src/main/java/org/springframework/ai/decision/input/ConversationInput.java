/*
 * Holds a fixed list of chat messages as decision input, and splits a single message into message
 * parts. parts() checks the message against each content kind in turn and appends what it finds,
 * so one message can yield several kinds of part.
 */
package org.springframework.ai.decision.input;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.part.MediaPart;
import org.springframework.ai.chat.messages.part.MessagePart;
import org.springframework.ai.chat.messages.part.TextPart;
import org.springframework.ai.chat.messages.part.ToolCallPart;
import org.springframework.ai.chat.messages.part.ToolResultPart;
import org.springframework.ai.content.MediaContent;
import org.springframework.util.StringUtils;

/**
 * A conversation of chat messages.
 */
public final class ConversationInput implements DecisionInput {

	private final List<Message> messages;

	public ConversationInput(List<Message> messages) {
		// List.copyOf makes the list immutable and rejects null messages.
		this.messages = List.copyOf(messages);
	}

	public List<Message> getMessages() {
		return this.messages;
	}

	/** A message's content as parts: text, media, tool calls, then tool results. */
	public static List<MessagePart> parts(Message message) {
		List<MessagePart> parts = new ArrayList<>();
		// Null or empty text adds no part; whitespace-only text still does.
		if (StringUtils.hasLength(message.getText())) {
			parts.add(new TextPart(message.getText()));
		}
		if (message instanceof MediaContent media) {
			media.getMedia().forEach(m -> parts.add(new MediaPart(m)));
		}
		if (message instanceof AssistantMessage assistant) {
			assistant.getToolCalls().forEach(call -> parts.add(new ToolCallPart(call)));
		}
		if (message instanceof ToolResponseMessage toolResponses) {
			// Each tool response becomes a result part that wraps its response data as one text
			// part, always with isError false.
			toolResponses.getResponses()
				.forEach(response -> parts.add(new ToolResultPart(response.id(), response.name(),
						List.of(new TextPart(response.responseData())), false)));
		}
		return parts;
	}

	@Override
	public String toString() {
		// Shows only the message count.
		return "ConversationInput(" + this.messages.size() + " messages)";
	}

}
