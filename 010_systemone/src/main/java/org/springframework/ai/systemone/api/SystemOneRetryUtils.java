package org.springframework.ai.systemone.api;

import java.time.Duration;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.exception.SystemOneApiConnectionException;
import org.springframework.ai.systemone.api.exception.SystemOneApiException;
import org.springframework.ai.systemone.api.exception.SystemOneRateLimitException;
import org.springframework.core.retry.RetryListener;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryState;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.core.retry.Retryable;
import org.springframework.util.Assert;
import org.springframework.util.backoff.BackOff;
import org.springframework.util.backoff.BackOffExecution;

/**
 * Retry and timeout support for API calls, built on Spring Framework core {@link RetryPolicy} and
 * {@link RetryTemplate}.
 *
 * <p>The policy encodes how many retries, how far apart, the overall deadline, and what is retryable ({@link
 * #isTransient(Throwable)}). {@link #retryTemplate(RetryPolicy)} and {@link #defaultRetryTemplate()} run the
 * calls.</p>
 */
public final class SystemOneRetryUtils {

    private static final Log logger = LogFactory.getLog(SystemOneRetryUtils.class);

    /**
     * Transient statuses worth retrying besides {@code 5xx}: {@code 408} and {@code 429}.
     */
    public static final Set<Integer> RETRYABLE_STATUSES = Set.of(408, 429);

    /**
     * Default number of retries (three attempts in total).
     */
    public static final int DEFAULT_MAX_RETRIES = 2;

    /**
     * Default delay before the first retry.
     */
    public static final Duration DEFAULT_INITIAL_BACKOFF = Duration.ofMillis(500);

    /**
     * Default upper bound on the backoff delay.
     */
    public static final Duration DEFAULT_MAX_BACKOFF = Duration.ofSeconds(5);

    /**
     * Default overall deadline for a call, across all attempts.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Longest {@code Retry-After} honoured when no total timeout is set. Without an overall timeout to cap the wait, a
     * pathologically large value from the server would otherwise stall the caller indefinitely.
     */
    public static final Duration MAX_SERVER_WAIT = Duration.ofMinutes(1);

    /**
     * Default retry policy.
     */
    public static final RetryPolicy DEFAULT_RETRY_POLICY =
            retryPolicy(DEFAULT_MAX_RETRIES, DEFAULT_INITIAL_BACKOFF, DEFAULT_MAX_BACKOFF, DEFAULT_TIMEOUT);

    /**
     * Policy that never retries.
     */
    public static final RetryPolicy NO_RETRY_POLICY = RetryPolicy.builder()
            .maxRetries(0)
            .predicate(SystemOneRetryUtils::isTransient)
            .build();

    private SystemOneRetryUtils() {
    }

    /**
     * Build a retry policy with exponential backoff and jitter that honours the server's {@code Retry-After} hint.
     *
     * <p>The jitter scales with the backoff itself ({@code initialBackoff / 5}, capped at 100ms).</p>
     */
    public static RetryPolicy retryPolicy(int maxRetries, Duration initialBackoff, Duration maxBackoff, Duration timeout) {
        // Zero is allowed and means a single attempt with no retry.
        Assert.isTrue(maxRetries >= 0, "maxRetries must not be negative");
        Assert.notNull(initialBackoff, "initialBackoff must not be null");
        Assert.notNull(maxBackoff, "maxBackoff must not be null");
        Assert.notNull(timeout, "timeout must not be null");
        Assert.isTrue(!initialBackoff.isNegative(), "initialBackoff must not be negative");
        // A zero initialBackoff is accepted, but maxBackoff must still be positive. With a zero
        // initial delay the jitter is also zero.
        Assert.isTrue(maxBackoff.compareTo(initialBackoff) >= 0 && !maxBackoff.isZero(),
                "maxBackoff must be positive and at least initialBackoff");
        Assert.isTrue(!timeout.isNegative() && !timeout.isZero(), "timeout must be positive");

        // With the defaults, the retries wait about 500ms and then 1000ms (multiplier 2, capped at
        // 5s). Jitter is min(100, 500/5) = 100ms, and all three attempts share the 30s deadline.
        return honouringRetryAfter(RetryPolicy.builder()
                .maxRetries(maxRetries)
                .delay(initialBackoff)
                .multiplier(2)
                .maxDelay(maxBackoff)
                .jitter(Duration.ofMillis(Math.min(100, initialBackoff.toMillis() / 5)))
                .timeout(timeout)
                .predicate(SystemOneRetryUtils::isTransient)
                .build());
    }

    /**
     * Template for {@link #DEFAULT_RETRY_POLICY}.
     */
    public static RetryTemplate defaultRetryTemplate() {
        return retryTemplate(DEFAULT_RETRY_POLICY);
    }

    /**
     * Template for {@code policy} that logs each retry.
     */
    public static RetryTemplate retryTemplate(RetryPolicy policy) {
        Assert.notNull(policy, "policy must not be null");
        var template = new RetryTemplate(policy);
        // The retry is logged before it runs. The message reports the failure that triggered the
        // retry and the retry count so far.
        template.setRetryListener(new RetryListener() {
            @Override
            public void beforeRetry(RetryPolicy retryPolicy, Retryable<?> retryable, RetryState retryState) {
                if (logger.isWarnEnabled())
                    logger.warn("%s failed (%s), retry %d".formatted(
                            retryable.getName(), retryState.getLastException().getMessage(), retryState.getRetryCount()));
            }
        });
        return template;
    }

    /**
     * Template for {@link #NO_RETRY_POLICY}, which never retries.
     */
    public static RetryTemplate noRetryTemplate() {
        // No listener is set because this policy never retries, so there would be nothing to log.
        return new RetryTemplate(NO_RETRY_POLICY);
    }

    /**
     * Whether {@code throwable} warrants another attempt: {@code 5xx}, {@code 408}, {@code 429} or connection failures.
     *
     * <p>4xx other than {@code 408}/{@code 429} are permanent — another try would only repeat the failure.</p>
     */
    public static boolean isTransient(Throwable throwable) {
        // 408, 429 and any status of 500 or above are retried. Every other status is treated as
        // permanent.
        if (throwable instanceof SystemOneApiException apiException) {
            int status = apiException.status();
            return RETRYABLE_STATUSES.contains(status) || status >= 500;
        }
        // SystemOneApiTimeoutException extends this type, so timeouts are retried too. Any other
        // exception, such as SystemOneAnswerTypeException, is not.
        return throwable instanceof SystemOneApiConnectionException;
    }

    /**
     * shouldRetry stores the failure's Retry-After in a thread-local, and the next backoff step
     * reads it and clears it. This relies on shouldRetry and nextBackOff running on the same
     * thread, in that order, for each failure.
     */
    private static final class RetryAfterPolicy implements RetryPolicy {
        // Retry-After of the most recent failure in milliseconds, read by the next backoff step.
        private static final ThreadLocal<@Nullable Long> SERVER_WAIT_MS = new ThreadLocal<>();

        private final RetryPolicy delegate;

        RetryAfterPolicy(RetryPolicy delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean shouldRetry(Throwable throwable) {
            boolean retry = delegate.shouldRetry(throwable);
            // The hint is kept only when the delegate agrees to retry and the failure is a
            // rate-limit exception that carries a Retry-After.
            Duration retryAfter = retry && throwable instanceof SystemOneRateLimitException rateLimit ? rateLimit.retryAfter() : null;
            // Otherwise the slot is cleared, so a hint left by an earlier failure cannot be
            // applied to a later one.
            if (retryAfter != null)
                SERVER_WAIT_MS.set(retryAfter.toMillis());
            else
                SERVER_WAIT_MS.remove();
            return retry;
        }

        @Override
        public Duration getTimeout() {
            return delegate.getTimeout();
        }

        @Override
        public BackOff getBackOff() {
            var backOff = delegate.getBackOff();
            // The timeout is read once, when the backoff is built. A value of zero or less counts
            // as no deadline.
            long timeout = delegate.getTimeout().toMillis();
            return () -> {
                var execution = backOff.start();
                return () -> {
                    long next = execution.nextBackOff();
                    var serverWait = SERVER_WAIT_MS.get();
                    // The hint is cleared at once so it governs exactly one wait. It replaces the
                    // exponential delay and its jitter.
                    SERVER_WAIT_MS.remove();
                    // A STOP from the delegate wins even when a hint is present, because the retry
                    // budget is spent.
                    if (next == BackOffExecution.STOP || serverWait == null)
                        return next;
                    // Honour the server hint: bounded by the deadline so we cannot drift past it, or by MAX_SERVER_WAIT when
                    // no deadline is set. Past the latter, give up rather than stall indefinitely.
                    if (timeout > 0)
                        return Math.min(serverWait, timeout);
                    // For example, a 90s hint exceeds the one-minute cap and ends retrying, while
                    // a 30s hint is waited in full. With a 30s deadline, a 45s hint is shortened
                    // to 30s.
                    return serverWait > MAX_SERVER_WAIT.toMillis() ? BackOffExecution.STOP : serverWait;
                };
            };
        }
    }

    /**
     * Honours the server's {@code Retry-After} hint on {@link SystemOneRateLimitException}, using it in place of
     * {@code policy}'s own backoff.
     *
     * <p>The hinted wait is bounded by the policy's timeout or, when no timeout is set, by {@link #MAX_SERVER_WAIT};
     * beyond the latter no further retry is made.</p>
     */
    public static RetryPolicy honouringRetryAfter(RetryPolicy policy) {
        Assert.notNull(policy, "policy must not be null");
        return new RetryAfterPolicy(policy);
    }

}
