/*
 * Field-less message part marking a step start; getType always returns the constant "step-start".
 */
package run.halo.ai.core.ui;

import lombok.Value;

@Value
public class StepStartUIPart implements UIMessagePart {

    static final String TYPE = "step-start";

    @Override
    public String getType() {
        return TYPE;
    }

}
