package run.halo.ai.core.chunk;

/**
 * Represents a chunk of a message.
 *
 */
public interface MessageChunk {

    /**
     * Returns the discriminator that tells chunk kinds apart, such as "abort".
     */
    String getType();

}
