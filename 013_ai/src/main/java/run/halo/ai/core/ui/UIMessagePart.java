package run.halo.ai.core.ui;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson reads the "type" property to choose the subtype; unknown names fail deserialization.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type"
)
@JsonSubTypes(value = {
    @JsonSubTypes.Type(value = TextUIPart.class, name = "text"),
    @JsonSubTypes.Type(value = FileUIPart.class, name = "file"),
    @JsonSubTypes.Type(value = ReasoningUIPart.class, name = "reasoning"),
    @JsonSubTypes.Type(value = StepStartUIPart.class, name = StepStartUIPart.TYPE),
})
public sealed interface UIMessagePart
    permits TextUIPart, FileUIPart, ReasoningUIPart, StepStartUIPart {

    String getType();

}
