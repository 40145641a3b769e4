/*
 * Represents the level a decision model gave for a score question, as an index, with an optional
 * list of per-level probabilities and an optional confidence. The builder passes its values
 * through as given, and the answer keeps an immutable copy of the list.
 */
package org.springframework.ai.decision.answer;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The level (index into the question's scale) of a score question, with the probability of each
 * level.
 */
public final class ScoreAnswer implements DecisionAnswer {

	private final int value;

	private final List<Double> probabilities;

	private final @Nullable Double confidence;

	private ScoreAnswer(int value, List<Double> probabilities, @Nullable Double confidence) {
		this.value = value;
		// List.copyOf makes the stored list immutable and rejects null entries.
		this.probabilities = List.copyOf(probabilities);
		this.confidence = confidence;
	}

	public static Builder builder() {
		return new Builder();
	}

	public int getValue() {
		return this.value;
	}

	public List<Double> getProbabilities() {
		return this.probabilities;
	}

	public @Nullable Double getConfidence() {
		return this.confidence;
	}

	@Override
	public String toString() {
		return "ScoreAnswer{value=" + this.value + ", probabilities=" + this.probabilities + '}';
	}

	public static final class Builder {

		/**
		 * Defaults to 0, the first level, when value() is never called.
		 */
		private int value;

		/**
		 * Empty until set.
		 */
		private List<Double> probabilities = List.of();

		private @Nullable Double confidence;

		public Builder value(int value) {
			this.value = value;
			return this;
		}

		public Builder probabilities(List<Double> probabilities) {
			this.probabilities = probabilities;
			return this;
		}

		public Builder confidence(@Nullable Double confidence) {
			this.confidence = confidence;
			return this;
		}

		public ScoreAnswer build() {
			return new ScoreAnswer(this.value, this.probabilities, this.confidence);
		}

	}

}
