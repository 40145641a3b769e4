package org.springframework.ai.systemone.api.exception;

import org.jspecify.annotations.Nullable;

/**
 * Thrown when the request fails without an HTTP response. Such failures are treated as transient.
 *
 * @see SystemOneApiTimeoutException for the caused-by-timeout specialisation
 */
public class SystemOneApiConnectionException extends SystemOneException {

    /**
     * SystemOneRetryUtils.isTransient always retries this type and its subclasses, including
     * timeouts.
     */
    public SystemOneApiConnectionException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
