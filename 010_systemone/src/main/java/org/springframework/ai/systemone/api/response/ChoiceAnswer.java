package org.springframework.ai.systemone.api.response;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * @param value the chosen option
 * @param probabilities the probability of each option
 * @param confidence how sure the model is, if reported
 */
public record ChoiceAnswer(String value, Map<String, Double> probabilities, @Nullable Double confidence)
		implements Answer {

	public ChoiceAnswer {
		probabilities = probabilities == null ? Map.of() : probabilities;
	}

	@Override
	public AnswerType type() {
		return AnswerType.CHOICE;
	}

}
