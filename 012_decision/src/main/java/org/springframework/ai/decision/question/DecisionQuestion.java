package org.springframework.ai.decision.question;

/**
 * A question a decision model answers with probabilities.
 */
public sealed interface DecisionQuestion permits YesNoQuestion, ChoiceQuestion, ScoreQuestion {

	String getText();

}
