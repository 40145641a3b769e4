package org.springframework.ai.session;

import org.springframework.ai.chat.messages.Message;
import org.springframework.util.StringUtils;

/**
 * Decides which chat messages are written to a session's event log.
 */
@FunctionalInterface
public interface MessageFilter {

	boolean shouldPersist(Message message);

	/** Keeps every message that has text. */
	static MessageFilter skipEmptyMessages() {
		return message -> StringUtils.hasText(message.getText());
	}

}
