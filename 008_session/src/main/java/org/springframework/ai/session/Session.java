package org.springframework.ai.session;

import java.time.Instant;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A conversation session: its owner, metadata and lifetime.
 *
 * @param id the session id
 * @param userId the owning user, if known
 * @param metadata free-form session metadata
 * @param createdAt when the session was created
 * @param expiresAt when the session expires, or {@code null} if it never does
 */
public record Session(String id, @Nullable String userId, Map<String, Object> metadata, Instant createdAt,
		@Nullable Instant expiresAt) {

	public boolean isExpired(Instant now) {
		return this.expiresAt != null && !now.isBefore(this.expiresAt);
	}

}
