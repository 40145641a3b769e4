/*
 * Final UIMessagePart implementation with no state, returning a constant type.
 */
package run.halo.ai.core.ui;


public final class AssistantUIMessagePart implements UIMessagePart {
    @Override
    public String getType() {
        return "";
    }
}
