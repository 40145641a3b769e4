/*
 * Serializes a pick-one question: optional instructions plus an ordered map from option name to an
 * optional description, both wrapped as JsonContent. NON_NULL leaves absent instructions out of
 * the JSON.
 */
package org.springframework.ai.systemone.api.question;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;

/**
 * A question answered with one of the named options; an option may carry a description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Choice(@Nullable JsonContent instructions, Map<String, @Nullable JsonContent> options)
		implements Question {

	@Override
	public QuestionType type() {
		return QuestionType.CHOICE;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private @Nullable JsonContent instructions;

		/**
		 * Insertion order is the order the options are sent; adding a name again replaces its
		 * description but keeps its first position.
		 */
		private final Map<String, @Nullable JsonContent> options = new LinkedHashMap<>();

		public Builder instructions(String instructions) {
			this.instructions = JsonContent.of(instructions);
			return this;
		}

		public Builder option(String name) {
			// A null value marks an option that has no description.
			this.options.put(name, null);
			return this;
		}

		public Builder option(String name, String description) {
			this.options.put(name, JsonContent.of(description));
			return this;
		}

		public Choice build() {
			return new Choice(this.instructions, this.options);
		}

	}

}
