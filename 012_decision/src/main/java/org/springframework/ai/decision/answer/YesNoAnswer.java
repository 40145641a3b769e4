/*
 * Holds the probability of yes for a yes/no question and compares it against a caller's threshold.
 */
package org.springframework.ai.decision.answer;

import org.springframework.util.Assert;

/**
 * The probability that the answer to a yes/no question is yes.
 */
public final class YesNoAnswer implements DecisionAnswer {

	private final double probability;

	private YesNoAnswer(double probability) {
		this.probability = probability;
	}

	public static Builder builder() {
		return new Builder();
	}

	public double getProbability() {
		return this.probability;
	}

	/** Whether the probability of yes reaches the threshold. */
	public boolean isYes(double threshold) {
		// The threshold is inclusive: probability 0.5 with threshold 0.5 counts as yes.
		return this.probability >= threshold;
	}

	@Override
	public String toString() {
		return "YesNoAnswer{probability=" + this.probability + '}';
	}

	public static final class Builder {

		/**
		 * Stays 0.0 when probability() is never called.
		 */
		private double probability;

		public Builder probability(double probability) {
			// Rejects values outside [0, 1] and also NaN, since every comparison with NaN is
			// false.
			Assert.isTrue(probability >= 0.0 && probability <= 1.0, "probability must be between 0 and 1");
			this.probability = probability;
			return this;
		}

		public YesNoAnswer build() {
			return new YesNoAnswer(this.probability);
		}

	}

}
