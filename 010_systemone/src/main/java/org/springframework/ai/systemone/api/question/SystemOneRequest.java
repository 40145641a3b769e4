/*
 * Carries the model name, the state as JsonContent, and the questions keyed by the name their
 * answers come back under. The builder checks model and state at build time, and questions default
 * to an empty ordered map.
 */
package org.springframework.ai.systemone.api.question;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;
import org.springframework.util.Assert;

/**
 * One decision request: the state decided about and the questions by answer name.
 */
public record SystemOneRequest(String model, JsonContent state, Map<String, Question> questions) {

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private @Nullable String model;

		private @Nullable JsonContent state;

		private Map<String, Question> questions = new LinkedHashMap<>();

		public Builder model(String model) {
			this.model = model;
			return this;
		}

		public Builder state(JsonContent state) {
			this.state = state;
			return this;
		}

		public Builder questions(Map<String, Question> questions) {
			// The map is copied into a LinkedHashMap, so later changes to the caller's map do not
			// reach the builder, and the caller's iteration order is kept.
			this.questions = new LinkedHashMap<>(questions);
			return this;
		}

		public SystemOneRequest build() {
			Assert.hasText(this.model, "model must not be empty");
			Assert.notNull(this.state, "state must not be null");
			return new SystemOneRequest(this.model, this.state, this.questions);
		}

	}

}
