package run.halo.ai.core.ui;

/**
 * Represents the state of a part in a message.
 * <p>
 * Some parts support streaming, it can be both ongoing or done
 *
 */
@SuppressWarnings("unused")
public enum PartState {

    /**
     * Wire value "streaming" marks a part that may still receive content.
     */
    STREAMING("streaming"),

    DONE("done");

    private final String value;

    /**
     * Each constant carries its lowercase wire value, read through getValue.
     */
    PartState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
