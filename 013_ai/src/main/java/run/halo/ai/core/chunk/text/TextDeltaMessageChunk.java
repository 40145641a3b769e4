/*
 * Carries one piece of text for the text block named by id, typed "text-delta", with an
 * always-empty immutable metadata map.
 */
package run.halo.ai.core.chunk.text;

import java.util.Map;

import lombok.Getter;

/**
 * A piece of the text block {@code id}.
 */
@Getter
public class TextDeltaMessageChunk implements TextMessageChunk {

    private final String type = "text-delta";

    private final String id;

    private final String delta;

    private final Map<String, Object> metadata = Map.of();

    public TextDeltaMessageChunk(String id, String delta) {
        this.id = id;
        this.delta = delta;
    }
}
