package org.springframework.ai.systemone.api.response;

import org.jspecify.annotations.Nullable;

/**
 * @param value the probability that the answer is TRUE
 * @param confidence how sure the model is, if reported
 */
public record NoulAnswer(double value, @Nullable Double confidence) implements Answer {

	@Override
	public AnswerType type() {
		return AnswerType.NOUL;
	}

}
