package org.springframework.ai.systemone.api.exception;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Thrown on a 429 response; carries the server's Retry-After hint when it sent one.
 */
public class SystemOneRateLimitException extends SystemOneApiException {

	private final @Nullable Duration retryAfter;

	public SystemOneRateLimitException(String message, @Nullable Duration retryAfter) {
		super(429, message);
		this.retryAfter = retryAfter;
	}

	public @Nullable Duration retryAfter() {
		return this.retryAfter;
	}

}
