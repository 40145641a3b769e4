/*
 * Builds a UIMessagePart from a JSON object by reading it as a tree and switching on its type
 * string. Text, file, reasoning and step-start types become their fixed part classes. Any type
 * beginning with "data-" becomes a DataUIPart, whose payload class comes from the optional
 * registry, or which falls back to a generic Object read.
 */
package run.halo.ai.core.ui;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class UIMessagePartDeserializer extends JsonDeserializer<UIMessagePart> {

    /**
     * May be null, in which case every data part takes the untyped path.
     */
    private final UIDataTypes dataTypes;

    public UIMessagePartDeserializer() {
        this(null);
    }

    public UIMessagePartDeserializer(UIDataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    public UIMessagePart deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
        // The parser's codec must be an ObjectMapper, because readTree and treeToValue are called
        // on it; any other codec fails this cast.
        var mapper = (ObjectMapper) jp.getCodec();
        var root = (ObjectNode) mapper.readTree(jp);

        if (!root.has("type")) {
            throw new IOException("Missing 'type' field in UIMessagePart");
        }

        var type = root.get("type").asText();

        if ("text".equals(type)) {
            var text = root.get("text").asText();
            return new TextUIPart(text);
        }

        if ("file".equals(type)) {
            var url = root.get("url").asText();
            var mediaType = root.get("mediaType").asText();
            return new FileUIPart(url, mediaType);
        }

        if ("reasoning".equals(type)) {
            var text = root.get("text").asText();
            var reasoning = new ReasoningUIPart();
            reasoning.setText(text);
            return reasoning;
        }

        if ("step-start".equals(type)) {
            return new StepStartUIPart();
        }

        if (type.startsWith("data-")) {
            // For example, "data-weather" gives the registry key "weather", which is also stored
            // as the part's name.
            var dataType = type.substring("data-".length());
            if (dataTypes != null && dataTypes.getDataTypes().containsKey(dataType)) {
                var dataClass = dataTypes.getDataTypes().get(dataType);
                var dataNode = root.get("data");
                // Registered names bind the payload to their class; if the JSON does not fit,
                // Jackson's mapping error propagates out of this method.
                var data = mapper.treeToValue(dataNode, dataClass);
                var dataPart = new DataUIPart<>();
                dataPart.setName(dataType);
                dataPart.setData(data);
                if (root.has("id")) {
                    dataPart.setId(root.get("id").asText());
                }
                return dataPart;
            }
            var dataPart = new DataUIPart<>();
            dataPart.setName(dataType);
            if (root.has("data")) {
                // Unregistered names get Jackson's untyped form, such as maps and lists, and data
                // stays unset when absent.
                dataPart.setData(mapper.treeToValue(root.get("data"), Object.class));
            }
            if (root.has("id")) {
                dataPart.setId(root.get("id").asText());
            }
            return dataPart;
        }

        throw new IOException("Unknown UIMessagePart type: " + type);
    }
}
