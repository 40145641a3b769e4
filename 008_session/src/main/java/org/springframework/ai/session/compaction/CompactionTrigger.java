package org.springframework.ai.session.compaction;

import java.util.List;

import org.springframework.ai.session.SessionEvent;

/**
 * Decides from a session's event log whether it is time to compact it.
 */
@FunctionalInterface
public interface CompactionTrigger {

	boolean shouldCompact(List<SessionEvent> events);

}
