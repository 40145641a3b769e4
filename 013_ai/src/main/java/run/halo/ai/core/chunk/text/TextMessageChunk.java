package run.halo.ai.core.chunk.text;

import java.util.Map;

import run.halo.ai.core.chunk.MessageChunk;

/**
 * Represents a chunk of text in a message.
 *
 */
public interface TextMessageChunk extends MessageChunk {

    /**
     * The id groups the text chunks that belong to one text part.
     */
    String getId();

    Map<String, Object> getMetadata();

}
