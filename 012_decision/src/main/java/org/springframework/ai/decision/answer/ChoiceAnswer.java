/*
 * Represents the option a decision model picked for a choice question, with optional per-option
 * probabilities and an optional confidence. The builder requires a non-blank value and treats null
 * probabilities as empty. The answer keeps its own unmodifiable copy of the map in insertion
 * order. Lookups read from that map, and ranking sorts its entries by probability.
 */
package org.springframework.ai.decision.answer;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

/**
 * The chosen option of a choice question, with the probability of each option.
 */
public final class ChoiceAnswer implements DecisionAnswer {

	private final String value;

	private final Map<String, Double> probabilities;

	private final @Nullable Double confidence;

	private ChoiceAnswer(String value, Map<String, Double> probabilities, @Nullable Double confidence) {
		this.value = value;
		this.probabilities = Collections.unmodifiableMap(new LinkedHashMap<>(probabilities));
		this.confidence = confidence;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getValue() {
		return this.value;
	}

	public Map<String, Double> getProbabilities() {
		return this.probabilities;
	}

	public @Nullable Double getConfidence() {
		return this.confidence;
	}

	/** The probability of the chosen option, or {@code null} when not reported. */
	public @Nullable Double getProbability() {
		// Returns null when the chosen value has no entry in the probabilities, for example when
		// none were reported.
		return getProbability(this.value);
	}

	public @Nullable Double getProbability(String option) {
		return this.probabilities.get(option);
	}

	/** The options with a reported probability, most probable first. */
	public List<String> getRankedOptions() {
		// Sorts descending by probability; the stable sort keeps insertion order for ties, so
		// {a=0.2, b=0.7, c=0.2} gives [b, a, c].
		return this.probabilities.entrySet()
			.stream()
			.sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
			.map(Map.Entry::getKey)
			.toList();
	}

	@Override
	public String toString() {
		return "ChoiceAnswer{value='" + this.value + "', probabilities=" + this.probabilities + '}';
	}

	public static final class Builder {

		private @Nullable String value;

		private Map<String, Double> probabilities = Map.of();

		private @Nullable Double confidence;

		public Builder value(String value) {
			this.value = value;
			return this;
		}

		public Builder probabilities(@Nullable Map<String, Double> probabilities) {
			// A null map becomes empty, so lookups return null instead of failing.
			this.probabilities = probabilities != null ? probabilities : Map.of();
			return this;
		}

		public Builder confidence(@Nullable Double confidence) {
			this.confidence = confidence;
			return this;
		}

		public ChoiceAnswer build() {
			Assert.hasText(this.value, "value must not be empty");
			return new ChoiceAnswer(this.value, this.probabilities, this.confidence);
		}

	}

}
