/*
 * Ends the reasoning block named by id. It is typed "reasoning-end" and has an always-empty
 * immutable metadata map, both read through Lombok getters.
 */
package run.halo.ai.core.chunk.reasoning;

import java.util.Map;

import lombok.Getter;

/**
 * Closes the reasoning block {@code id}.
 */
@Getter
public class ReasoningEndMessageChunk implements ReasoningMessageChunk {

    private final String type = "reasoning-end";

    private final String id;

    private final Map<String, Object> metadata = Map.of();

    public ReasoningEndMessageChunk(String id) {
        this.id = id;
    }
}
