package org.springframework.ai.systemone.api.exception;

import java.time.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when the request exceeded its deadline.
 *
 * @see SystemOneApiConnectionException the parent, raised for any other failure before a response arrives
 */
public class SystemOneApiTimeoutException extends SystemOneApiConnectionException {

    /**
     * This is null when the exceeded deadline is unknown. As a connection exception, it is always
     * treated as transient and retried.
     */
    private final @Nullable Duration timeout;

    public SystemOneApiTimeoutException(String message, @Nullable Duration timeout, @Nullable Throwable cause) {
        super(message, cause);
        this.timeout = timeout;
    }

    /**
     * The timeout that was exceeded, or {@code null} when it is not known.
     */
    public @Nullable Duration timeout() {
        return timeout;
    }
}
