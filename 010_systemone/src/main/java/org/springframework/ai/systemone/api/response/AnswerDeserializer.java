/*
 * Reads each answer as a JSON tree and picks the record from its type field: a NoulAnswer,
 * ChoiceAnswer or ScoreAnswer. A missing or unrecognised type becomes an UnknownAnswer holding
 * every field's JSON text.
 */
package org.springframework.ai.systemone.api.response;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;

/**
 * Reads an answer as the subtype its "type" names.
 */
public class AnswerDeserializer extends ValueDeserializer<Answer> {

	@Override
	public Answer deserialize(JsonParser parser, DeserializationContext context) {
		JsonNode node = context.readTree(parser);
		// A missing type reads as the empty string, which AnswerType.of maps to UNKNOWN.
		String type = node.path("type").asString("");
		return switch (AnswerType.of(type)) {
			case NOUL -> new NoulAnswer(node.path("value").asDouble(), confidence(node));
			case CHOICE -> {
				Map<String, Double> probabilities = new LinkedHashMap<>();
				node.path("probabilities").properties().forEach(e -> probabilities.put(e.getKey(), e.getValue().asDouble()));
				yield new ChoiceAnswer(node.path("value").asString(), probabilities, confidence(node));
			}
			case SCORE -> {
				Map<Integer, Double> probabilities = new LinkedHashMap<>();
				// JSON object keys are strings, so score probabilities such as {"0":0.2,"1":0.8}
				// become 0 to 0.2 and 1 to 0.8; a non-numeric key throws NumberFormatException.
				node.path("probabilities")
					.properties()
					.forEach(e -> probabilities.put(Integer.valueOf(e.getKey()), e.getValue().asDouble()));
				yield new ScoreAnswer(node.path("value").asInt(), probabilities, confidence(node));
			}
			case UNKNOWN -> {
				Map<String, Object> fields = new LinkedHashMap<>();
				node.properties().forEach(e -> fields.put(e.getKey(), e.getValue().toString()));
				yield new UnknownAnswer(type, fields);
			}
		};
	}

	private static @Nullable Double confidence(JsonNode node) {
		JsonNode confidence = node.path("confidence");
		// Absent, null or textual confidence values all read as null rather than zero.
		return confidence.isNumber() ? confidence.asDouble() : null;
	}

}
