package org.springframework.ai.session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.util.Assert;

/**
 * Which events of a session's log to read: by message type, without synthetic events, only the
 * active view, and within a window of the newest events.
 *
 * @param messageTypes the message types to keep, or {@code null}/empty for all
 * @param excludeSynthetic whether synthetic events are left out
 * @param activeView whether inactive events are left out
 * @param window which of the matching events to keep
 */
public record EventFilter(@Nullable Set<MessageType> messageTypes, boolean excludeSynthetic, boolean activeView,
		Window window) {

	private static final EventFilter ALL = new EventFilter(null, false, false, new Window.All());

	/** Every event. */
	public static EventFilter all() {
		return ALL;
	}

	/** Every active event. */
	public static EventFilter active() {
		return ALL.toBuilder().activeView(true).build();
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder toBuilder() {
		Builder builder = new Builder().excludeSynthetic(this.excludeSynthetic).activeView(this.activeView);
		builder.messageTypes = this.messageTypes;
		builder.window = this.window;
		return builder;
	}

	/**
	 * The filter that keeps only what both filters keep: the common message types, either
	 * exclusion, and the narrower window.
	 */
	public EventFilter merge(EventFilter other) {
		Set<MessageType> types = this.messageTypes;
		if (types == null || types.isEmpty()) {
			types = other.messageTypes;
		}
		else if (other.messageTypes != null && !other.messageTypes.isEmpty()) {
			types = new HashSet<>(types);
			types.retainAll(other.messageTypes);
		}
		Window narrower = this.window instanceof Window.LastN mine && other.window instanceof Window.LastN theirs
				? new Window.LastN(Math.min(mine.n(), theirs.n()))
				: (this.window instanceof Window.All ? other.window : this.window);
		return new EventFilter(types, this.excludeSynthetic || other.excludeSynthetic,
				this.activeView || other.activeView, narrower);
	}

	/** Whether an event passes the type, synthetic and active tests (the window aside). */
	public boolean matches(SessionEvent event) {
		if (this.excludeSynthetic && event.isSynthetic()) {
			return false;
		}
		if (this.activeView && !event.isActive()) {
			return false;
		}
		return this.messageTypes == null || this.messageTypes.isEmpty()
				|| (event.getMessageType() != null && this.messageTypes.contains(event.getMessageType()));
	}

	/** The events, oldest first, that this filter keeps. */
	public List<SessionEvent> apply(List<SessionEvent> events) {
		List<SessionEvent> kept = new ArrayList<>();
		for (SessionEvent event : events) {
			if (matches(event)) {
				kept.add(event);
			}
		}
		if (this.window instanceof Window.LastN lastN && kept.size() > lastN.n()) {
			return List.copyOf(kept.subList(kept.size() - lastN.n(), kept.size()));
		}
		return List.copyOf(kept);
	}

	/** Which of the matching events are kept. */
	public sealed interface Window {

		/** All matching events. */
		record All() implements Window {
		}

		/** The newest {@code n} matching events. */
		record LastN(int n) implements Window {

			public LastN {
				Assert.isTrue(n > 0, "n must be positive");
			}

		}

	}

	public static final class Builder {

		private @Nullable Set<MessageType> messageTypes;

		private boolean excludeSynthetic;

		private boolean activeView;

		private Window window = new Window.All();

		public Builder messageTypes(@Nullable Set<MessageType> messageTypes) {
			this.messageTypes = messageTypes != null ? Set.copyOf(messageTypes) : null;
			return this;
		}

		public Builder excludeSynthetic(boolean excludeSynthetic) {
			this.excludeSynthetic = excludeSynthetic;
			return this;
		}

		public Builder activeView(boolean activeView) {
			this.activeView = activeView;
			return this;
		}

		public Builder lastN(int n) {
			this.window = new Window.LastN(n);
			return this;
		}

		public EventFilter build() {
			return new EventFilter(this.messageTypes, this.excludeSynthetic, this.activeView, this.window);
		}

	}

}
