/*
 * Starts the reasoning block named by id, typed "reasoning-start"; its metadata is always an empty
 * immutable map.
 */
package run.halo.ai.core.chunk.reasoning;

import java.util.Map;

import lombok.Getter;

/**
 * Opens the reasoning block {@code id}.
 */
@Getter
public class ReasoningStartMessageChunk implements ReasoningMessageChunk {

    private final String type = "reasoning-start";

    private final String id;

    private final Map<String, Object> metadata = Map.of();

    public ReasoningStartMessageChunk(String id) {
        this.id = id;
    }
}
