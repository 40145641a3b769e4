package org.springframework.ai.systemone.api.response;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * @param value the chosen level (an index into the question's levels)
 * @param probabilities the probability of each reported level
 * @param confidence how sure the model is, if reported
 */
public record ScoreAnswer(int value, Map<Integer, Double> probabilities, @Nullable Double confidence)
		implements Answer {

	public ScoreAnswer {
		probabilities = probabilities == null ? Map.of() : probabilities;
	}

	@Override
	public AnswerType type() {
		return AnswerType.SCORE;
	}

	/** The highest level this answer names, by its value or its probabilities. */
	public int maxLevel() {
		return Math.max(this.value, this.probabilities.keySet().stream().mapToInt(Integer::intValue).max().orElse(0));
	}

}
