package run.halo.ai.core.chunk;

import lombok.Getter;

/**
 * Represents a start step message chunk.
 *
 */
public class StartStepMessageChunk implements MessageChunk {

    /**
     * The type is fixed as "start_step", shared by every instance.
     */
    @Getter
    private final String type = "start_step";

}
