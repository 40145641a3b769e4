/*
 * Ends the text block named by id; its type "text-end" is fixed and its metadata is an empty
 * immutable map.
 */
package run.halo.ai.core.chunk.text;

import java.util.Map;

import lombok.Getter;

/**
 * Closes the text block {@code id}.
 */
@Getter
public class TextEndMessageChunk implements TextMessageChunk {

    private final String type = "text-end";

    private final String id;

    private final Map<String, Object> metadata = Map.of();

    public TextEndMessageChunk(String id) {
        this.id = id;
    }
}
