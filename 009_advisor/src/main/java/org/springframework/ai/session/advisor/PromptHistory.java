package org.springframework.ai.session.advisor;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.session.SessionEvent;

/**
 * Builds a model prompt from a session's stored events and the current instructions.
 */
final class PromptHistory {

	private final List<SessionEvent> events;

	private final @Nullable Message systemPrompt;

	private PromptHistory(List<SessionEvent> events, @Nullable Message systemPrompt) {
		this.events = events;
		this.systemPrompt = systemPrompt;
	}

	static PromptHistory of(List<SessionEvent> events, @Nullable Message systemPrompt) {
		return new PromptHistory(events, systemPrompt);
	}

	/** The newest stored, non-synthetic system message event, or {@code null}. */
	static @Nullable SessionEvent latestStoredSystemPrompt(List<SessionEvent> events) {
		for (int i = events.size() - 1; i >= 0; i--) {
			SessionEvent event = events.get(i);
			if (!event.isSynthetic() && event.getMessageType() == MessageType.SYSTEM) {
				return event;
			}
		}
		return null;
	}

	/** The last user or tool-response message of the instructions, or {@code null}. */
	static @Nullable Message lastUserOrToolResponse(List<Message> instructions) {
		for (int i = instructions.size() - 1; i >= 0; i--) {
			MessageType type = instructions.get(i).getMessageType();
			if (type == MessageType.USER || type == MessageType.TOOL) {
				return instructions.get(i);
			}
		}
		return null;
	}

	/**
	 * The system prompt (the instructions' own, else the stored one) first, then the stored
	 * conversation, then the instructions' other messages.
	 */
	List<Message> prompt(List<Message> instructions, String sessionId) {
		List<Message> prompt = new ArrayList<>();
		Message system = instructions.stream()
			.filter(message -> message.getMessageType() == MessageType.SYSTEM)
			.reduce((first, second) -> second)
			.orElse(this.systemPrompt);
		if (system != null) {
			prompt.add(system);
		}
		for (SessionEvent event : this.events) {
			Message message = event.getMessage();
			if (message != null && message.getMessageType() != MessageType.SYSTEM) {
				prompt.add(message);
			}
		}
		instructions.stream().filter(message -> message.getMessageType() != MessageType.SYSTEM).forEach(prompt::add);
		return prompt;
	}

}
