/*
 * Holds a decision model's answers keyed by question name, together with the prompt they answer
 * and optional call metadata. A builder created for a prompt gathers answers in insertion order,
 * and the built response copies them into an unmodifiable map. The typed getters look an answer up
 * and check its kind, failing instead of returning null.
 */
package org.springframework.ai.decision;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.decision.answer.ChoiceAnswer;
import org.springframework.ai.decision.answer.DecisionAnswer;
import org.springframework.ai.decision.answer.ScoreAnswer;
import org.springframework.ai.decision.answer.YesNoAnswer;
import org.springframework.util.Assert;

/**
 * The answers of a decision call by question name. A question the model did not answer counts as
 * refused.
 */
public final class DecisionResponse {

	private final DecisionPrompt prompt;

	private final Map<String, DecisionAnswer> answers;

	private final @Nullable DecisionResponseMetadata metadata;

	private DecisionResponse(Builder builder) {
		this.prompt = builder.prompt;
		// Copies the builder's map, so answers added to the builder after build() do not appear
		// here.
		this.answers = Collections.unmodifiableMap(new LinkedHashMap<>(builder.answers));
		this.metadata = builder.metadata;
	}

	public static Builder builder(DecisionPrompt prompt) {
		return new Builder(prompt);
	}

	public DecisionPrompt getPrompt() {
		return this.prompt;
	}

	public Map<String, DecisionAnswer> getAnswers() {
		return this.answers;
	}

	public @Nullable DecisionResponseMetadata getMetadata() {
		return this.metadata;
	}

	/**
	 * True for any name with no answer, including a name the prompt never asked.
	 */
	public boolean isRefused(String name) {
		return !this.answers.containsKey(name);
	}

	public YesNoAnswer getYesNo(String name) {
		return answer(name, YesNoAnswer.class);
	}

	public ChoiceAnswer getChoice(String name) {
		return answer(name, ChoiceAnswer.class);
	}

	public ScoreAnswer getScore(String name) {
		return answer(name, ScoreAnswer.class);
	}

	/**
	 * Throws IllegalStateException when the name is missing or its answer is another kind; for
	 * example, getScore on a YesNoAnswer fails and names both types.
	 */
	private <A extends DecisionAnswer> A answer(String name, Class<A> type) {
		DecisionAnswer answer = this.answers.get(name);
		Assert.state(answer != null, () -> "Question '" + name + "' was not answered");
		Assert.state(type.isInstance(answer),
				() -> "Answer '" + name + "' is a " + answer.getClass().getSimpleName() + ", not a " + type.getSimpleName());
		return type.cast(answer);
	}

	@Override
	public String toString() {
		return "DecisionResponse{answers=" + this.answers + ", metadata=" + this.metadata + '}';
	}

	public static final class Builder {

		private final DecisionPrompt prompt;

		private final Map<String, DecisionAnswer> answers = new LinkedHashMap<>();

		private @Nullable DecisionResponseMetadata metadata;

		private Builder(DecisionPrompt prompt) {
			this.prompt = prompt;
		}

		public Builder metadata(DecisionResponseMetadata metadata) {
			this.metadata = metadata;
			return this;
		}

		public Builder answer(String name, DecisionAnswer answer) {
			// A repeated name replaces the earlier answer; names are not checked against the
			// prompt's questions.
			this.answers.put(name, answer);
			return this;
		}

		public DecisionResponse build() {
			return new DecisionResponse(this);
		}

	}

}
