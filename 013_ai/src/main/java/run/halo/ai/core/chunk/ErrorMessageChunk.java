package run.halo.ai.core.chunk;

import lombok.Getter;
import lombok.Setter;

/**
 * Reports a failure of the stream to the UI.
 */
@Getter
@Setter
public class ErrorMessageChunk implements MessageChunk {

    private final String type = "error";

    private String errorText;
}
