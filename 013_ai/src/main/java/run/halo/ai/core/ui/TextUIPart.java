/*
 * A text part of a message, typed "text". Besides the no-argument and all-field constructors, a
 * text-only constructor leaves state and provider metadata null.
 */
package run.halo.ai.core.ui;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class TextUIPart implements UIMessagePart {

    private String text;

    private PartState state;

    private Map<String, Object> providerMetadata;

    public TextUIPart(String text) {
        this.text = text;
    }

    @Override
    public String getType() {
        return "text";
    }
}
