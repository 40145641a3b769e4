package run.halo.ai.core.ui;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;


/**
 * UIMessagePartDeserializer reads the "type" property to choose the subtype ("data-*" types become
 * DataUIPart); unknown names fail deserialization.
 */
@JsonDeserialize(using = UIMessagePartDeserializer.class)
public sealed interface UIMessagePart
    permits TextUIPart, FileUIPart, ReasoningUIPart, StepStartUIPart, DataUIPart,
    AssistantUIMessagePart, CopilotUIMessagePart {

    String getType();

}
