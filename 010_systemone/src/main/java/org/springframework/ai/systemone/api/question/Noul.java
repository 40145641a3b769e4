/*
 * Serializes a true/false question with optional instructions and optional criteria saying when
 * the answer is true or false. The builder wraps each text as JsonContent, and NON_NULL leaves
 * absent parts out of the JSON.
 */
package org.springframework.ai.systemone.api.question;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;

/**
 * A true/false question; the answer is the probability of TRUE.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record Noul(@Nullable JsonContent instructions, @Nullable NoulCriteria criteria) implements Question {

	@Override
	public QuestionType type() {
		return QuestionType.NOUL;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private @Nullable JsonContent instructions;

		private @Nullable JsonContent whenTrue;

		private @Nullable JsonContent whenFalse;

		public Builder instructions(String instructions) {
			this.instructions = JsonContent.of(instructions);
			return this;
		}

		public Builder whenTrue(String whenTrue) {
			this.whenTrue = JsonContent.of(whenTrue);
			return this;
		}

		public Builder whenFalse(String whenFalse) {
			this.whenFalse = JsonContent.of(whenFalse);
			return this;
		}

		public Noul build() {
			// Criteria are null only when neither side was set; with just whenTrue, the criteria
			// carry a null whenFalse.
			return new Noul(this.instructions, this.whenTrue == null && this.whenFalse == null ? null
					: new NoulCriteria(this.whenTrue, this.whenFalse));
		}

	}

}
