package org.springframework.ai.session.compaction;

import java.util.List;

import org.springframework.ai.session.SessionEvent;

/**
 * Rewrites a session's event log into a shorter one, e.g. older turns replaced by a synthetic
 * summary event or marked inactive.
 */
@FunctionalInterface
public interface CompactionStrategy {

	List<SessionEvent> compact(List<SessionEvent> events);

}
