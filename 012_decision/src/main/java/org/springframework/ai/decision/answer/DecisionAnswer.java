package org.springframework.ai.decision.answer;

/**
 * A decision model's answer to one question.
 */
public sealed interface DecisionAnswer permits YesNoAnswer, ChoiceAnswer, ScoreAnswer {

}
