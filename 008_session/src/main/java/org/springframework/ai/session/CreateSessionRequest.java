package org.springframework.ai.session;

import java.time.Duration;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * What {@link SessionService#findOrCreate} needs to create a session that does not exist yet.
 *
 * @param sessionId the session id
 * @param userId the owning user, if known
 * @param metadata metadata for a new session
 * @param timeToLive lifetime of a new session, or {@code null} for the service default
 */
public record CreateSessionRequest(String sessionId, @Nullable String userId, Map<String, Object> metadata,
		@Nullable Duration timeToLive) {

}
