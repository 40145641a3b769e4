package run.halo.ai.core.chunk;

import lombok.Getter;

/**
 * Represents an abort message chunk.
 *
 */
public class AbortMessageChunk implements MessageChunk {

    /**
     * The type is fixed as "abort", so every instance reports the same value.
     */
    @Getter
    private final String type = "abort";

}
