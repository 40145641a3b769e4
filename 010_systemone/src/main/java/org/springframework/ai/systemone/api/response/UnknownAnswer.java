package org.springframework.ai.systemone.api.response;

import java.util.Map;

/**
 * An answer of a type this client does not know, kept as its raw fields.
 */
public record UnknownAnswer(String typeName, Map<String, Object> fields) implements Answer {

	@Override
	public AnswerType type() {
		return AnswerType.UNKNOWN;
	}

}
