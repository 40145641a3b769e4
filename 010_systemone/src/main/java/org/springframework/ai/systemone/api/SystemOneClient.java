/*
 * Builds one RestClient per client, with a single timeout for both connecting and reading, and a
 * bearer token when an API key is set. Each request goes through the RetryTemplate. post makes a
 * single attempt and turns transport and status failures into the SystemOne exception types.
 * systemOne unwraps the template's failure so callers get those types rather than a
 * RetryException. The Builder holds defaults from SystemOneApiConstants and SystemOneRetryUtils
 * until build is called.
 */
package org.springframework.ai.systemone.api;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.exception.SystemOneApiConnectionException;
import org.springframework.ai.systemone.api.exception.SystemOneApiException;
import org.springframework.ai.systemone.api.exception.SystemOneApiTimeoutException;
import org.springframework.ai.systemone.api.exception.SystemOneException;
import org.springframework.ai.systemone.api.exception.SystemOneRateLimitException;
import org.springframework.ai.systemone.api.question.SystemOneRequest;
import org.springframework.ai.systemone.api.response.SystemOneResponse;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

/**
 * HTTP client of the System One decision API: posts a {@link SystemOneRequest} as JSON to
 * {@code {baseUrl}/v1/decisions} and reads the {@link SystemOneResponse}, retried by
 * {@link SystemOneRetryUtils}' policy. Non-2xx answers become {@link SystemOneApiException}s
 * ({@link SystemOneRateLimitException} with the Retry-After hint for 429), failures before a
 * response {@link SystemOneApiConnectionException}s.
 */
public final class SystemOneClient {

	public static final String DECISIONS_PATH = "/v1/decisions";

	private final RestClient restClient;

	private final RetryTemplate retryTemplate;

	private final String defaultModel;

	private final Duration timeout;

	private SystemOneClient(Builder builder) {
		this.defaultModel = builder.defaultModel;
		this.timeout = builder.timeout;
		this.retryTemplate = builder.retryTemplate;
		var requestFactory = new JdkClientHttpRequestFactory(
				HttpClient.newBuilder().connectTimeout(builder.timeout).build());
		requestFactory.setReadTimeout(builder.timeout);
		this.restClient = RestClient.builder()
			.baseUrl(builder.baseUrl)
			.requestFactory(requestFactory)
			.defaultHeaders(headers -> {
				// With a null, empty or blank key no Authorization header is sent.
				if (StringUtils.hasText(builder.apiKey)) {
					headers.setBearerAuth(builder.apiKey);
				}
			})
			.build();
	}

	public static Builder builder() {
		return new Builder();
	}

	/** The model used when the options name none. */
	public String defaultModel() {
		return this.defaultModel;
	}

	/** Asks the request's questions, retrying transient failures. */
	public SystemOneResponse systemOne(SystemOneRequest request) {
		Assert.notNull(request, "request must not be null");
		try {
			// Each attempt is a full post; which failures are tried again is decided by the
			// template's policy, not here.
			return this.retryTemplate.execute(() -> post(request));
		}
		catch (RetryException ex) {
			// A SystemOneException cause is thrown unchanged, so a 400 surfaces as a
			// SystemOneApiException with its status; any other cause is wrapped as a connection
			// failure.
			if (ex.getCause() instanceof SystemOneException systemOne) {
				throw systemOne;
			}
			throw new SystemOneApiConnectionException("System One call failed: " + ex.getMessage(), ex.getCause());
		}
	}

	private SystemOneResponse post(SystemOneRequest request) {
		try {
			SystemOneResponse response = this.restClient.post()
				.uri(DECISIONS_PATH)
				.contentType(MediaType.APPLICATION_JSON)
				.accept(MediaType.APPLICATION_JSON)
				.body(request)
				.retrieve()
				.onStatus(status -> status.isError(), (req, res) -> {
					String body = new String(res.getBody().readAllBytes());
					// Only 429 gets its own subtype carrying the parsed Retry-After; other
					// statuses never read that header.
					if (res.getStatusCode().value() == 429) {
						throw new SystemOneRateLimitException(body, retryAfter(res.getHeaders()));
					}
					throw new SystemOneApiException(res.getStatusCode().value(), body);
				})
				.body(SystemOneResponse.class);
			// An empty body yields null from body(...), which is rejected here with an
			// IllegalStateException.
			Assert.state(response != null, "System One answered with an empty body");
			return response;
		}
		catch (ResourceAccessException ex) {
			// The JDK client reports timeouts as HttpTimeoutException, an IOException that
			// RestClient wraps in ResourceAccessException; singling it out lets callers see the
			// configured timeout.
			if (ex.getCause() instanceof HttpTimeoutException) {
				throw new SystemOneApiTimeoutException("System One call timed out", this.timeout, ex);
			}
			// Keeps the underlying IOException as the cause when there is one, else the wrapper
			// itself.
			throw new SystemOneApiConnectionException("System One is unreachable: " + ex.getMessage(),
					ex.getCause() instanceof IOException io ? io : ex);
		}
	}

	/**
	 * Accepts only whole seconds: " 120 " trims to 120 and gives two minutes, while an HTTP date,
	 * a negative or a decimal value gives null; digits beyond the long range make parseLong throw.
	 */
	private static @Nullable Duration retryAfter(HttpHeaders headers) {
		String value = headers.getFirst(HttpHeaders.RETRY_AFTER);
		return value != null && value.trim().matches("\\d+") ? Duration.ofSeconds(Long.parseLong(value.trim())) : null;
	}

	public static final class Builder {

		private String baseUrl = SystemOneApiConstants.DEFAULT_BASE_URL;

		private @Nullable String apiKey;

		private String defaultModel = SystemOneApiConstants.DEFAULT_MODEL;

		private Duration timeout = SystemOneApiConstants.DEFAULT_TIMEOUT;

		private RetryTemplate retryTemplate = SystemOneRetryUtils.defaultRetryTemplate();

		public Builder baseUrl(String baseUrl) {
			Assert.hasText(baseUrl, "baseUrl must not be empty");
			this.baseUrl = baseUrl;
			return this;
		}

		public Builder apiKey(@Nullable String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder defaultModel(String defaultModel) {
			Assert.hasText(defaultModel, "defaultModel must not be empty");
			this.defaultModel = defaultModel;
			return this;
		}

		public Builder timeout(Duration timeout) {
			// Zero and negative durations are rejected; a null timeout fails with a
			// NullPointerException from isPositive.
			Assert.isTrue(timeout.isPositive(), "timeout must be positive");
			this.timeout = timeout;
			return this;
		}

		public Builder retryTemplate(RetryTemplate retryTemplate) {
			Assert.notNull(retryTemplate, "retryTemplate must not be null");
			this.retryTemplate = retryTemplate;
			return this;
		}

		public SystemOneClient build() {
			return new SystemOneClient(this);
		}

	}

}
