package run.halo.ai.core.chunk;

import lombok.Getter;

/**
 * Closes an assistant message.
 */
public class FinishMessageChunk implements MessageChunk {

    @Getter
    private final String type = "finish";
}
