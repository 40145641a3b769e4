/*
 * A reasoning part of a message, holding its text, part state and provider metadata, and typed
 * "reasoning".
 */
package run.halo.ai.core.ui;

import java.util.Map;

import lombok.Data;

@Data
public final class ReasoningUIPart implements UIMessagePart {

    private String text;

    private PartState state;

    private Map<String, Object> providerMetadata;

    @Override
    public String getType() {
        return "reasoning";
    }
}
