/*
 * Describes a choice question: its text and named options, each with an optional description, kept
 * in insertion order in an unmodifiable copy.
 */
package org.springframework.ai.decision.question;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

/**
 * A question answered by picking one of named options, each optionally described.
 */
public final class ChoiceQuestion implements DecisionQuestion {

	private final String text;

	private final Map<String, @Nullable String> options;

	private ChoiceQuestion(String text, Map<String, @Nullable String> options) {
		this.text = text;
		// Copies the builder's map, so later option() calls on the builder do not change a built
		// question.
		this.options = Collections.unmodifiableMap(new LinkedHashMap<>(options));
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String getText() {
		return this.text;
	}

	/** The options by name, in the order they were added. */
	public Map<String, @Nullable String> getOptions() {
		return this.options;
	}

	public static final class Builder {

		private @Nullable String text;

		private final Map<String, @Nullable String> options = new LinkedHashMap<>();

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		/**
		 * Blank names are rejected, and a null description is allowed; a repeated name replaces
		 * the description but keeps the option's first position.
		 */
		public Builder option(String name, @Nullable String description) {
			Assert.hasText(name, "option name must not be empty");
			this.options.put(name, description);
			return this;
		}

		public ChoiceQuestion build() {
			// build() needs non-blank text and at least one option, and fails with
			// IllegalArgumentException otherwise.
			Assert.hasText(this.text, "text must not be empty");
			Assert.isTrue(this.options.size() > 0, "a choice needs options");
			return new ChoiceQuestion(this.text, this.options);
		}

	}

}
