package org.springframework.ai.decision;

/**
 * A model that answers yes/no, choice and score questions about an input with probabilities.
 */
@FunctionalInterface
public interface DecisionModel {

	DecisionResponse call(DecisionPrompt prompt);

}
