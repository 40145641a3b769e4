/*
 * Holds a decision input text as an immutable copy of its message parts; List.copyOf rejects null
 * parts.
 */
package org.springframework.ai.decision.input;

import java.util.List;

import org.springframework.ai.chat.messages.part.MessagePart;

/**
 * A text, as parts.
 */
public final class TextInput implements DecisionInput {

	private final List<MessagePart> parts;

	public TextInput(List<MessagePart> parts) {
		this.parts = List.copyOf(parts);
	}

	public List<MessagePart> getParts() {
		return this.parts;
	}

	@Override
	public String toString() {
		return "TextInput" + this.parts;
	}

}
