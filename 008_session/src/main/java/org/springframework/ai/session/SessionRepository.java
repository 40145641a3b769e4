package org.springframework.ai.session;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/**
 * Persistence SPI for {@link Session}s and their runtime {@link SessionEvent}s.
 */
public interface SessionRepository {

	/** Save or update a session. */
	Session save(Session session);

	/** Find a session by ID. */
	Optional<Session> findById(String sessionId);

	/**
	 * Find sessions owned by the given user.
	 */
	List<Session> findByUserId(String userId);

	/**
	 * Returns IDs of sessions that have expired as of {@code cutoff}.
	 */
	List<String> findExpiredSessionIds(Instant cutoff);

	/** Delete a session. */
	void delete(String sessionId);

	/** Append a single event to the session's event list. */
	void appendEvent(SessionEvent event);

	/** Replace all events for a session. */
	void replaceEvents(String sessionId, List<SessionEvent> events);

	/**
	 * Replace all events for a session using optimistic locking.
	 *
	 * @param sessionId the session ID
	 * @param events the new event list
	 * @param expectedVersion the version of the event list at read time
	 * @return {@code true} if the replacement succeeded, {@code false} if the version
	 * did not match
	 */
	boolean replaceEvents(String sessionId, List<SessionEvent> events, long expectedVersion);

	/**
	 * Returns the current version of the event list for a session.
	 *
	 * @param sessionId the session ID
	 * @return the current version
	 */
	long getEventVersion(String sessionId);

	/**
	 * Query events with optional filtering.
	 */
	List<SessionEvent> findEvents(String sessionId, EventFilter filter);

}
