/*
 * Builds an immutable question whose answer is one level of an ordered scale. The builder collects
 * levels in the order level() is called. build() checks the text and the level count before the
 * private constructor stores them.
 */
package org.springframework.ai.decision.question;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

/**
 * A question answered with a level of an ordered scale (level 0 first).
 */
public final class ScoreQuestion implements DecisionQuestion {

	private final String text;

	private final List<ScoreLevel> levels;

	private ScoreQuestion(String text, List<ScoreLevel> levels) {
		this.text = text;
		// List.copyOf makes the stored levels unmodifiable and detached from the builder's list,
		// so later level() calls on the same builder cannot change a question already built.
		this.levels = List.copyOf(levels);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String getText() {
		return this.text;
	}

	public List<ScoreLevel> getLevels() {
		return this.levels;
	}

	public static final class Builder {

		private @Nullable String text;

		private final List<ScoreLevel> levels = new ArrayList<>();

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Builder level(String label) {
			return level(label, null);
		}

		public Builder level(String label, @Nullable String description) {
			Assert.hasText(label, "level label must not be empty");
			this.levels.add(new ScoreLevel(label, description));
			return this;
		}

		public ScoreQuestion build() {
			Assert.hasText(this.text, "text must not be empty");
			Assert.isTrue(this.levels.size() >= 2, "a score needs at least two levels");
			return new ScoreQuestion(this.text, this.levels);
		}

	}

}
