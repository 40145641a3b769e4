package run.halo.ai.core.ui;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A chat message as the editor UI sends it: a role, its parts and UI metadata.
 *
 * @param <M> the metadata type
 */
@Data
public class UIMessage<M> {

    private String id;

    private Role role;

    private List<UIMessagePart> parts = new ArrayList<>();

    private M metadata;

    public enum Role {
        USER, ASSISTANT, SYSTEM;

        @com.fasterxml.jackson.annotation.JsonCreator
        public static Role of(String value) {
            return valueOf(value.toUpperCase(java.util.Locale.ROOT));
        }

        @com.fasterxml.jackson.annotation.JsonValue
        public String value() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
