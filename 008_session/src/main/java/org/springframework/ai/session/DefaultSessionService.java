/*
 * Runs the session lifecycle and event-log operations over a SessionRepository. findOrCreate
 * returns a live session, or deletes an expired one and saves a new session with the request's
 * lifetime or the default. Every append first checks the system-message rule. Versioned appends
 * and compaction read the whole log, build the full replacement list and pass it to replaceEvents
 * with a version. The repository refuses that write if the log moved on. The injected Clock alone
 * decides expiry, so tests can fix time.
 */
package org.springframework.ai.session;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.session.compaction.CompactionStrategy;
import org.springframework.ai.session.compaction.CompactionTrigger;
import org.springframework.util.Assert;

/**
 * The {@link SessionService} over a {@link SessionRepository}: sessions live for their time to
 * live and are started afresh once expired, system messages are stored only when allowed, and
 * versioned appends and compactions go through the repository's optimistic lock.
 */
public final class DefaultSessionService implements SessionService {

	private final SessionRepository sessionRepository;

	/**
	 * Used when the request gives no lifetime. When both are null, expiresAt is null and the
	 * session never expires.
	 */
	private final @Nullable Duration defaultTimeToLive;

	private final boolean allowSystemMessages;

	private final Clock clock;

	private DefaultSessionService(Builder builder) {
		this.sessionRepository = builder.sessionRepository;
		this.defaultTimeToLive = builder.defaultTimeToLive;
		this.allowSystemMessages = builder.allowSystemMessages;
		this.clock = builder.clock;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Session findOrCreate(CreateSessionRequest request) {
		Assert.hasText(request.sessionId(), "sessionId must not be empty");
		Optional<Session> existing = this.sessionRepository.findById(request.sessionId());
		// Expiry counts from expiresAt inclusive. A session expiring at 12:30 is already expired
		// at exactly 12:30.
		if (existing.isPresent() && !existing.get().isExpired(this.clock.instant())) {
			return existing.get();
		}
		// An expired session is replaced by a fresh one with an empty log.
		existing.ifPresent(expired -> this.sessionRepository.delete(expired.id()));
		// The request's lifetime wins over the default. For example, a 5m request with a 30m
		// default gives 5m, and null with null gives no expiry.
		Duration ttl = request.timeToLive() != null ? request.timeToLive() : this.defaultTimeToLive;
		// A single instant serves as createdAt and as the base for expiresAt, so their difference
		// equals the lifetime exactly.
		var now = this.clock.instant();
		return this.sessionRepository.save(new Session(request.sessionId(), request.userId(), request.metadata(), now,
				ttl != null ? now.plus(ttl) : null));
	}

	@Override
	public List<SessionEvent> getEvents(String sessionId, EventFilter filter) {
		return this.sessionRepository.findEvents(sessionId, filter);
	}

	@Override
	public void appendEvent(SessionEvent event) {
		checkSystemMessage(event);
		this.sessionRepository.appendEvent(event);
	}

	@Override
	public boolean appendEvents(String sessionId, List<SessionEvent> events, long expectedVersion) {
		// Every event is checked before anything is written, so one disallowed message rejects the
		// whole batch.
		events.forEach(this::checkSystemMessage);
		// The whole log is copied and the new events added in memory. replaceEvents writes the
		// combined list only if the version still equals expectedVersion, so a write between the
		// read and the replace makes this return false.
		List<SessionEvent> all = new ArrayList<>(this.sessionRepository.findEvents(sessionId, EventFilter.all()));
		all.addAll(events);
		return this.sessionRepository.replaceEvents(sessionId, all, expectedVersion);
	}

	@Override
	public long getEventVersion(String sessionId) {
		return this.sessionRepository.getEventVersion(sessionId);
	}

	@Override
	public boolean compact(String sessionId, CompactionTrigger trigger, CompactionStrategy strategy) {
		// The version is read before the events. A change after this read makes the replace fail
		// with false instead of overwriting the newer log.
		long version = this.sessionRepository.getEventVersion(sessionId);
		List<SessionEvent> events = this.sessionRepository.findEvents(sessionId, EventFilter.all());
		// When the trigger declines, nothing is written and the version stays the same.
		if (!trigger.shouldCompact(events)) {
			return false;
		}
		return this.sessionRepository.replaceEvents(sessionId, strategy.compact(events), version);
	}

	private void checkSystemMessage(SessionEvent event) {
		// Events without a message have a null type, so they always pass.
		if (!this.allowSystemMessages && event.getMessageType() == MessageType.SYSTEM) {
			throw new IllegalArgumentException(
					"System messages are not allowed in session '" + event.getSessionId() + "'");
		}
	}

	public static final class Builder {

		private @Nullable SessionRepository sessionRepository;

		private @Nullable Duration defaultTimeToLive;

		private boolean allowSystemMessages = true;

		/**
		 * The UTC system clock is the default, and only instants are read from it.
		 */
		private Clock clock = Clock.systemUTC();

		public Builder sessionRepository(SessionRepository sessionRepository) {
			this.sessionRepository = sessionRepository;
			return this;
		}

		/** Lifetime of new sessions; {@code null} means they never expire. */
		public Builder defaultTimeToLive(@Nullable Duration defaultTimeToLive) {
			// A zero or negative lifetime is refused here, while null passes.
			Assert.isTrue(defaultTimeToLive == null || defaultTimeToLive.isPositive(),
					"defaultTimeToLive must be positive");
			this.defaultTimeToLive = defaultTimeToLive;
			return this;
		}

		public Builder allowSystemMessages(boolean allowSystemMessages) {
			this.allowSystemMessages = allowSystemMessages;
			return this;
		}

		public Builder clock(Clock clock) {
			this.clock = clock;
			return this;
		}

		public DefaultSessionService build() {
			// A repository is the only required setting; every other field has a default.
			Assert.notNull(this.sessionRepository, "sessionRepository must not be null");
			return new DefaultSessionService(this);
		}

	}

}
