/*
 * Serializes a question answered on an ordered scale: optional instructions plus levels in the
 * order they were added. Each level is a JsonContent, either a plain label or a richer value such
 * as an object with a label and a description.
 */
package org.springframework.ai.systemone.api.question;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;

/**
 * A question answered with a level of an ordered scale; a level's index is its score.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Score(@Nullable JsonContent instructions, List<JsonContent> levels) implements Question {

	@Override
	public QuestionType type() {
		return QuestionType.SCORE;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private @Nullable JsonContent instructions;

		private final List<JsonContent> levels = new ArrayList<>();

		public Builder instructions(String instructions) {
			this.instructions = JsonContent.of(instructions);
			return this;
		}

		public Builder level(String label) {
			this.levels.add(JsonContent.of(label));
			return this;
		}

		public Builder level(JsonContent level) {
			this.levels.add(level);
			return this;
		}

		public Score build() {
			// List.copyOf freezes the levels, so later builder calls do not change a built Score;
			// a null JsonContent passed to level fails here.
			return new Score(this.instructions, List.copyOf(this.levels));
		}

	}

}
