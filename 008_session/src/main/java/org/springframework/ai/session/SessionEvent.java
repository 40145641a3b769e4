/*
 * Defines an immutable log entry, built only through its Builder. At build time the constructor
 * supplies a random UUID id and the current instant when none were given, and it requires a
 * session id. mutate copies every field into a new builder, which is how a changed copy is made,
 * such as one marked synthetic or inactive. The message may be null. The type and tool-call
 * helpers then return null or false, and toString prints the null type.
 */
package org.springframework.ai.session;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.util.Assert;

/**
 * One entry of a session's event log, usually carrying a message. Synthetic events are written by
 * the framework (summaries, answers to tool calls) rather than by the conversation; inactive
 * events stay in the log but are left out of the active view.
 */
public final class SessionEvent {

	private final String id;

	private final String sessionId;

	private final @Nullable Message message;

	private final Instant timestamp;

	private final boolean synthetic;

	private final boolean active;

	private SessionEvent(Builder builder) {
		// Each build without an explicit id gets a fresh random id, so two builds from one builder
		// differ.
		this.id = builder.id != null ? builder.id : UUID.randomUUID().toString();
		// sessionId is the only required field, and build throws NullPointerException without it.
		this.sessionId = Objects.requireNonNull(builder.sessionId, "sessionId must not be null");
		this.message = builder.message;
		// The timestamp defaults to the moment of build, not the moment the builder was made.
		this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
		this.synthetic = builder.synthetic;
		this.active = builder.active;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The copy keeps the same id unless id(...) is called again. The hasText check in id() passes,
	 * because a stored id is either a UUID or was checked when set.
	 */
	public Builder mutate() {
		return builder().id(this.id)
			.sessionId(this.sessionId)
			.message(this.message)
			.timestamp(this.timestamp)
			.synthetic(this.synthetic)
			.active(this.active);
	}

	public String getId() {
		return this.id;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public @Nullable Message getMessage() {
		return this.message;
	}

	public Instant getTimestamp() {
		return this.timestamp;
	}

	public boolean isSynthetic() {
		return this.synthetic;
	}

	public boolean isActive() {
		return this.active;
	}

	public boolean hasMessage() {
		return this.message != null;
	}

	public boolean hasToolCalls() {
		// Returns false when there is no message or the message is not an AssistantMessage.
		return this.message instanceof AssistantMessage assistant && assistant.hasToolCalls();
	}

	public @Nullable MessageType getMessageType() {
		return this.message != null ? this.message.getMessageType() : null;
	}

	@Override
	public String toString() {
		return "SessionEvent{id='" + this.id + "', sessionId='" + this.sessionId + "', type=" + getMessageType()
				+ ", synthetic=" + this.synthetic + ", active=" + this.active + '}';
	}

	public static final class Builder {

		private @Nullable String id;

		private @Nullable String sessionId;

		private @Nullable Message message;

		private @Nullable Instant timestamp;

		private boolean synthetic;

		/**
		 * New events are active unless marked otherwise, and synthetic starts false.
		 */
		private boolean active = true;

		public Builder id(String id) {
			// Only id is validated when set; the other setters accept any value.
			Assert.hasText(id, "id must not be empty");
			this.id = id;
			return this;
		}

		public Builder sessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		public Builder message(@Nullable Message message) {
			this.message = message;
			return this;
		}

		public Builder timestamp(Instant timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public Builder synthetic(boolean synthetic) {
			this.synthetic = synthetic;
			return this;
		}

		public Builder active(boolean active) {
			this.active = active;
			return this;
		}

		public SessionEvent build() {
			return new SessionEvent(this);
		}

	}

}
