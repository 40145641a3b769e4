package org.springframework.ai.systemone.api.question;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;

/**
 * Optional criteria for a noul question.
 *
 * <p>Holds the content used when the question is TRUE
 * ({@link #whenTrue()}, serialized as {@code "true"}) or FALSE
 * ({@link #whenFalse()}, serialized as {@code "false"}). Null branches
 * are omitted from the serialized form.
 *
 * @param whenTrue the content for the TRUE branch, or null
 * @param whenFalse the content for the FALSE branch, or null
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record NoulCriteria(@JsonProperty("true") @Nullable JsonContent whenTrue,
                                            @JsonProperty("false") @Nullable JsonContent whenFalse) {

}
