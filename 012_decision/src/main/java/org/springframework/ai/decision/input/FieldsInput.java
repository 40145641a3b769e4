package org.springframework.ai.decision.input;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.part.MessagePart;

/**
 * Named fields; a value may be plain data, a message part or a list of parts.
 */
public final class FieldsInput implements DecisionInput {

	private final Map<String, @Nullable Object> fields;

	public FieldsInput(Map<String, @Nullable Object> fields) {
		this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
	}

	public Map<String, @Nullable Object> getFields() {
		return this.fields;
	}

	/** Whether the list is a non-empty list of message parts only. */
	public static boolean isPartList(List<?> list) {
		return !list.isEmpty() && list.stream().allMatch(MessagePart.class::isInstance);
	}

	@Override
	public String toString() {
		return "FieldsInput" + this.fields.keySet();
	}

}
