/*
 * Holds three maps keyed by session id: sessions, event lists in insertion order, and a version
 * counter per id. Every method synchronizes on the instance, so the version check and the write in
 * the versioned replaceEvents happen as one step. The counter reads 0 for an unknown id. It rises
 * by one on each append, replace and delete. So a version read before a delete no longer matches
 * after it.
 */
package org.springframework.ai.session;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The plainest {@link SessionRepository}: sessions and their event logs in memory, each log with a
 * version that every change raises.
 */
public class InMemorySessionRepository implements SessionRepository {

	private final Map<String, Session> sessions = new HashMap<>();

	private final Map<String, List<SessionEvent>> events = new HashMap<>();

	/**
	 * Kept apart from the other two maps, so delete raises a version instead of removing it, and
	 * an id once touched never returns to 0.
	 */
	private final Map<String, Long> versions = new HashMap<>();

	@Override
	public synchronized Session save(Session session) {
		this.sessions.put(session.id(), session);
		return session;
	}

	@Override
	public synchronized Optional<Session> findById(String sessionId) {
		return Optional.ofNullable(this.sessions.get(sessionId));
	}

	@Override
	public synchronized List<Session> findByUserId(String userId) {
		// A session with a null userId never matches, since equals is called on the argument.
		return this.sessions.values().stream().filter(session -> userId.equals(session.userId())).toList();
	}

	@Override
	public synchronized List<String> findExpiredSessionIds(Instant cutoff) {
		// Uses Session.isExpired, so a session is listed once the cutoff reaches its expiresAt.
		// Sessions without an expiry are never listed.
		return this.sessions.values().stream().filter(session -> session.isExpired(cutoff)).map(Session::id).toList();
	}

	@Override
	public synchronized void delete(String sessionId) {
		this.sessions.remove(sessionId);
		this.events.remove(sessionId);
		this.versions.merge(sessionId, 1L, Long::sum);
	}

	@Override
	public synchronized void appendEvent(SessionEvent event) {
		// The list is created on first use; the session itself need not have been saved.
		this.events.computeIfAbsent(event.getSessionId(), id -> new ArrayList<>()).add(event);
		this.versions.merge(event.getSessionId(), 1L, Long::sum);
	}

	@Override
	public synchronized void replaceEvents(String sessionId, List<SessionEvent> events) {
		// Copies the list, so later changes to the caller's list do not reach the stored log.
		this.events.put(sessionId, new ArrayList<>(events));
		this.versions.merge(sessionId, 1L, Long::sum);
	}

	@Override
	public synchronized boolean replaceEvents(String sessionId, List<SessionEvent> events, long expectedVersion) {
		if (getEventVersion(sessionId) != expectedVersion) {
			return false;
		}
		// The unversioned replace runs under the same reentrant lock and raises the version by
		// one.
		replaceEvents(sessionId, events);
		return true;
	}

	@Override
	public synchronized long getEventVersion(String sessionId) {
		return this.versions.getOrDefault(sessionId, 0L);
	}

	@Override
	public synchronized List<SessionEvent> findEvents(String sessionId, EventFilter filter) {
		// An id with no events passes an empty list through the filter and gets an empty result.
		return filter.apply(this.events.getOrDefault(sessionId, List.of()));
	}

}
