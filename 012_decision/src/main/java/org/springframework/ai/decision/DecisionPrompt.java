/*
 * Builds an immutable request for a decision model: one input (text, named fields or a
 * conversation), a set of named questions and optional options. A Builder collects these, and each
 * input method replaces the previous input. build() checks that an input and at least one question
 * exist before freezing the questions in insertion order. mutate() goes the other way: it seeds a
 * new builder from an existing prompt, so a variant can be made without touching the original.
 */
package org.springframework.ai.decision;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.part.TextPart;
import org.springframework.ai.decision.input.ConversationInput;
import org.springframework.ai.decision.input.DecisionInput;
import org.springframework.ai.decision.input.FieldsInput;
import org.springframework.ai.decision.input.TextInput;
import org.springframework.ai.decision.question.DecisionQuestion;
import org.springframework.util.Assert;

/**
 * What a decision model decides about (text, named fields or a conversation) and the named
 * questions to answer about it.
 */
public final class DecisionPrompt {

	private final DecisionInput instructions;

	/**
	 * Unmodifiable and in insertion order; build() copies it, so later builder changes never reach
	 * a built prompt.
	 */
	private final Map<String, DecisionQuestion> questions;

	private final @Nullable DecisionOptions options;

	private DecisionPrompt(DecisionInput instructions, Map<String, DecisionQuestion> questions,
			@Nullable DecisionOptions options) {
		this.instructions = instructions;
		this.questions = questions;
		this.options = options;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Copies the questions into the new builder's own map, so adding or replacing questions there
	 * leaves this prompt unchanged.
	 */
	public Builder mutate() {
		Builder builder = new Builder();
		builder.instructions = this.instructions;
		builder.questions.putAll(this.questions);
		builder.options = this.options;
		return builder;
	}

	public DecisionInput getInstructions() {
		return this.instructions;
	}

	/** The questions by the name of their answers, in the order they were added. */
	public Map<String, DecisionQuestion> getQuestions() {
		return this.questions;
	}

	public @Nullable DecisionOptions getOptions() {
		return this.options;
	}

	@Override
	public String toString() {
		// Prints only the question names, not the questions themselves.
		return "DecisionPrompt{instructions=" + this.instructions + ", questions=" + this.questions.keySet()
				+ ", options=" + this.options + '}';
	}

	public static final class Builder {

		private @Nullable DecisionInput instructions;

		/**
		 * Keyed by answer name; a repeated name replaces the earlier question but keeps its first
		 * position in the order.
		 */
		private final Map<String, DecisionQuestion> questions = new LinkedHashMap<>();

		private @Nullable DecisionOptions options;

		/**
		 * Each of text, fields and conversation overwrites instructions, so the last one called
		 * wins.
		 */
		public Builder text(String text) {
			this.instructions = new TextInput(List.of(new TextPart(text)));
			return this;
		}

		public Builder fields(Map<String, @Nullable Object> fields) {
			this.instructions = new FieldsInput(fields);
			return this;
		}

		public Builder conversation(List<Message> messages) {
			this.instructions = new ConversationInput(messages);
			return this;
		}

		public Builder question(String name, DecisionQuestion question) {
			Assert.hasText(name, "name must not be empty");
			Assert.notNull(question, "question must not be null");
			this.questions.put(name, question);
			return this;
		}

		public Builder options(@Nullable DecisionOptions options) {
			this.options = options;
			return this;
		}

		public DecisionPrompt build() {
			Assert.notNull(this.instructions, "the prompt needs text, fields or a conversation");
			Assert.notEmpty(this.questions, "the prompt needs at least one question");
			return new DecisionPrompt(this.instructions,
					Collections.unmodifiableMap(new LinkedHashMap<>(this.questions)), this.options);
		}

	}

}
