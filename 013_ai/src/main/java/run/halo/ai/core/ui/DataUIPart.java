package run.halo.ai.core.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * Application data carried in a message, typed "data-{name}".
 *
 * @param <T> the data type
 */
@Data
public final class DataUIPart<T> implements UIMessagePart {

    @JsonIgnore
    private String name;

    private String id;

    private T data;

    @Override
    public String getType() {
        return "data-" + name;
    }
}
