/*
 * Carries one piece of reasoning text for the block named by id; the type is fixed to
 * "reasoning-delta" and metadata is always an empty immutable map.
 */
package run.halo.ai.core.chunk.reasoning;

import java.util.Map;

import lombok.Getter;

/**
 * A piece of the reasoning block {@code id}.
 */
@Getter
public class ReasoningDeltaMessageChunk implements ReasoningMessageChunk {

    private final String type = "reasoning-delta";

    private final String id;

    private final String delta;

    private final Map<String, Object> metadata = Map.of();

    public ReasoningDeltaMessageChunk(String id, String delta) {
        this.id = id;
        this.delta = delta;
    }
}
