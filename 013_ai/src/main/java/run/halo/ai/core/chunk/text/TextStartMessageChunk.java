/*
 * Starts the text block named by id, with the fixed type "text-start" and an empty immutable
 * metadata map.
 */
package run.halo.ai.core.chunk.text;

import java.util.Map;

import lombok.Getter;

/**
 * Opens the text block {@code id}.
 */
@Getter
public class TextStartMessageChunk implements TextMessageChunk {

    private final String type = "text-start";

    private final String id;

    private final Map<String, Object> metadata = Map.of();

    public TextStartMessageChunk(String id) {
        this.id = id;
    }
}
