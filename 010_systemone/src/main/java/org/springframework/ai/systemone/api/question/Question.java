package org.springframework.ai.systemone.api.question;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;

/**
 * Sealed base for System One question definitions.
 *
 * <p>Permitted subtypes are {@link Noul}, {@link Choice} and
 * {@link Score}.
 */
public sealed interface Question permits Noul, Choice, Score {

    /** The discriminator for this question's concrete type. */
    @JsonIgnore
    QuestionType type();

    /**
     * The wire-format discriminator string for this question's type,
     * serialized as {@code "type"}.
     */
    @JsonProperty("type")
    default String typeName() {
        // type() is hidden from JSON by @JsonIgnore, so the discriminator is written only here,
        // under "type", as the string form from value() rather than the enum itself.
        return type().value();
    }

    /**
     * Optional instructions for this question. May be {@code null}.
     */
    @Nullable JsonContent instructions();

}
