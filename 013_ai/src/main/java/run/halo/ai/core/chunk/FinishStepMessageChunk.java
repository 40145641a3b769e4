package run.halo.ai.core.chunk;

import lombok.Getter;

/**
 * Represents a finish step message chunk.
 *
 */
public class FinishStepMessageChunk implements MessageChunk {

    /**
     * The type is fixed as "finish_step", shared by every instance.
     */
    @Getter
    private final String type = "finish_step";

}
