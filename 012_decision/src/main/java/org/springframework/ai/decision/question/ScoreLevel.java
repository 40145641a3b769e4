package org.springframework.ai.decision.question;

import org.jspecify.annotations.Nullable;

/**
 * One level of a score scale; its position in the scale is its score.
 */
public final class ScoreLevel {

	private final String label;

	private final @Nullable String description;

	public ScoreLevel(String label, @Nullable String description) {
		this.label = label;
		this.description = description;
	}

	public String getLabel() {
		return this.label;
	}

	public @Nullable String getDescription() {
		return this.description;
	}

}
