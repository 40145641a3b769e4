package org.springframework.ai.systemone.api.response;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * Base sealed type for answers.
 *
 * <p>Permitted subtypes are {@link NoulAnswer}, {@link ChoiceAnswer},
 * {@link ScoreAnswer} and {@link UnknownAnswer}.
 */
@JsonDeserialize(using = AnswerDeserializer.class)
public sealed interface Answer
        permits NoulAnswer, ChoiceAnswer, ScoreAnswer, UnknownAnswer {

    /** The answer-type discriminator for this instance. */
    AnswerType type();

}
