package org.springframework.ai.systemone.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The answers to a request's questions by name, with the id, model and usage of the call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SystemOneResponse(@Nullable String requestId, @Nullable String model, Usage usage,
		Map<String, Answer> answers) {

	public SystemOneResponse {
		usage = usage == null ? Usage.EMPTY : usage;
		answers = answers == null ? Map.of() : answers;
	}

}
