package org.springframework.ai.session;

import java.util.List;

import org.springframework.ai.session.compaction.CompactionStrategy;
import org.springframework.ai.session.compaction.CompactionTrigger;

/**
 * Sessions and their event logs.
 */
public interface SessionService {

	/** The live session of the request's id, created (or renewed when expired) as needed. */
	Session findOrCreate(CreateSessionRequest request);

	List<SessionEvent> getEvents(String sessionId, EventFilter filter);

	void appendEvent(SessionEvent event);

	/**
	 * Appends the events only if the log is still at {@code expectedVersion}.
	 * @return {@code false} when the log changed since that version
	 */
	boolean appendEvents(String sessionId, List<SessionEvent> events, long expectedVersion);

	long getEventVersion(String sessionId);

	/**
	 * Compacts the log with the strategy when the trigger asks for it.
	 * @return whether the log was compacted
	 */
	boolean compact(String sessionId, CompactionTrigger trigger, CompactionStrategy strategy);

}
