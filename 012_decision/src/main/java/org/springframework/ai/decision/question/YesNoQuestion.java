/*
 * Builds an immutable yes/no question: the builder holds the text and the two optional meanings,
 * and build() rejects a missing or blank text before passing all three to the private constructor.
 */
package org.springframework.ai.decision.question;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

/**
 * A yes/no question, with optional descriptions of what yes and no mean.
 */
public final class YesNoQuestion implements DecisionQuestion {

	private final String text;

	private final @Nullable String whenYes;

	private final @Nullable String whenNo;

	private YesNoQuestion(String text, @Nullable String whenYes, @Nullable String whenNo) {
		this.text = text;
		this.whenYes = whenYes;
		this.whenNo = whenNo;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String getText() {
		return this.text;
	}

	public @Nullable String getWhenYes() {
		return this.whenYes;
	}

	public @Nullable String getWhenNo() {
		return this.whenNo;
	}

	public static final class Builder {

		private @Nullable String text;

		private @Nullable String whenYes;

		private @Nullable String whenNo;

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		/**
		 * whenYes and whenNo take no check: left unset they stay null, and an empty string is
		 * stored as given.
		 */
		public Builder whenYes(String whenYes) {
			this.whenYes = whenYes;
			return this;
		}

		public Builder whenNo(String whenNo) {
			this.whenNo = whenNo;
			return this;
		}

		public YesNoQuestion build() {
			// Assert.hasText throws IllegalArgumentException for null, empty or whitespace-only
			// text.
			Assert.hasText(this.text, "text must not be empty");
			return new YesNoQuestion(this.text, this.whenYes, this.whenNo);
		}

	}

}
