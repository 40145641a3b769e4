/*
 * Opens a streamed assistant message; Lombok getters expose the fixed type "start" and the message
 * id.
 */
package run.halo.ai.core.chunk;

import lombok.Getter;

/**
 * Opens an assistant message.
 */
@Getter
public class StartMessageChunk implements MessageChunk {

    private final String type = "start";

    private final String messageId;

    public StartMessageChunk(String messageId) {
        this.messageId = messageId;
    }
}
