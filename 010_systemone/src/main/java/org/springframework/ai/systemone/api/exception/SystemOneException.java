package org.springframework.ai.systemone.api.exception;

import org.jspecify.annotations.Nullable;

/**
 * Base type for JEV Systems API client failures.
 *
 * @see SystemOneApiException a non-2xx HTTP response
 * @see SystemOneApiConnectionException the request never reached a response
 * @see SystemOneAnswerTypeException an answer requested with the wrong answer type
 */
public class SystemOneException extends RuntimeException {

    /**
     * This exception is unchecked. SystemOneRetryUtils.isTransient retries only some subtypes and
     * never this base type itself.
     */
    public SystemOneException(String message) {
        super(message);
    }

    public SystemOneException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
