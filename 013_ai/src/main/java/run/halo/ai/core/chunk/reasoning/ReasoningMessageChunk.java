package run.halo.ai.core.chunk.reasoning;

import java.util.Map;

import run.halo.ai.core.chunk.MessageChunk;

/**
 * Represents a chunk of reasoning in a message.
 *
 */
public interface ReasoningMessageChunk extends MessageChunk {

    /**
     * The id groups the reasoning chunks that belong to one reasoning part.
     */
    String getId();

    Map<String, Object> getMetadata();

}
