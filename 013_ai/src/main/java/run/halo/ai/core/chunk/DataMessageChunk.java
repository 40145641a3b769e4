package run.halo.ai.core.chunk;

import lombok.Getter;

/**
 * Application data written into the stream, typed "data-{name}".
 *
 * @param <T> the data type
 */
@Getter
public class DataMessageChunk<T> implements MessageChunk {

    private final String type;

    private final String id;

    private final T data;

    public DataMessageChunk(String name, String id, T data) {
        this.type = "data-" + name;
        this.id = id;
        this.data = data;
    }
}
