package org.springframework.ai.systemone.api.response;

/**
 * Base sealed type for answers.
 *
 * <p>Permitted subtypes are {@link NoulAnswer}, {@link ChoiceAnswer},
 * {@link ScoreAnswer} and {@link UnknownAnswer}.
 */
public sealed interface Answer
        permits NoulAnswer, ChoiceAnswer, ScoreAnswer, UnknownAnswer {

    /** The answer-type discriminator for this instance. */
    AnswerType type();

}
