package org.springframework.ai.decision.input;

/**
 * What a decision is about.
 */
public sealed interface DecisionInput permits TextInput, FieldsInput, ConversationInput {

}
