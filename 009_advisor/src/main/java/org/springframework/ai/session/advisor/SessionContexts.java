package org.springframework.ai.session.advisor;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.session.CreateSessionRequest;
import org.springframework.util.Assert;

/**
 * Reads the session of a call from the advisor context.
 */
final class SessionContexts {

	private SessionContexts() {
	}

	/**
	 * The id under {@link SessionMemoryAdvisor#SESSION_ID_CONTEXT_KEY}, as set by
	 * {@link SessionAdvisors#session(String)}.
	 */
	static String sessionId(Map<String, @Nullable Object> context) {
		Object sessionId = context.get(SessionMemoryAdvisor.SESSION_ID_CONTEXT_KEY);
		Assert.state(sessionId != null, "No session selected: add SessionAdvisors.session(id) to the call's advisors");
		return sessionId.toString();
	}

	/**
	 * The request that creates the session if missing, with the metadata found under
	 * {@link SessionMemoryAdvisor#SESSION_METADATA_CONTEXT_KEY}.
	 */
	@SuppressWarnings("unchecked")
	static CreateSessionRequest createRequest(String sessionId, Map<String, @Nullable Object> context) {
		Object metadata = context.get(SessionMemoryAdvisor.SESSION_METADATA_CONTEXT_KEY);
		Map<String, Object> sessionMetadata = metadata instanceof Map<?, ?> map ? Map.copyOf((Map<String, Object>) map)
				: Map.of();
		Object userId = sessionMetadata.get("userId");
		return new CreateSessionRequest(sessionId, userId != null ? userId.toString() : null, sessionMetadata, null);
	}

}
