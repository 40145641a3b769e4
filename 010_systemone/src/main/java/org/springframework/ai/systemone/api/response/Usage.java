package org.springframework.ai.systemone.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Token usage.
 *
 * <p>Both fields are nullable. Consumers should use {@link #EMPTY} or
 * null-coalesce to zero rather than assuming non-null.
 *
 * @param inputTokens number of input tokens, or null if unknown
 * @param outputTokens number of output tokens, or null if unknown
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Usage(
        @JsonProperty("input_tokens") @Nullable Integer inputTokens,
        @JsonProperty("output_tokens") @Nullable Integer outputTokens) {

    /** Convenience sentinel for "no usage reported". */
    public static final Usage EMPTY = new Usage(null, null);

    /** Total tokens, with nulls coalesced to 0. */
    public int totalTokens() {
        // Each missing count counts as zero, so partial usage still totals. For example, 12 input
        // and null output gives 12, and EMPTY gives 0.
        return (inputTokens == null ? 0 : inputTokens)
                + (outputTokens == null ? 0 : outputTokens);
    }

}
