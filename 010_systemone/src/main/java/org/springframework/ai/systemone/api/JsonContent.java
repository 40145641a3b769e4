/*
 * Wraps any JSON-ready value so that, through @JsonValue, it serializes as the bare value rather
 * than as an object with a value field.
 */
package org.springframework.ai.systemone.api;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A JSON value sent as it is: a string, number, list or object.
 */
public record JsonContent(@JsonValue @Nullable Object value) {

	public static JsonContent of(@Nullable Object value) {
		return new JsonContent(value);
	}

	public static JsonContent object(String key, @Nullable Object value) {
		// A LinkedHashMap keeps keys in insertion order and allows null values; object("label",
		// "hi", "description", "d") prints as {label=hi, description=d}.
		Map<String, @Nullable Object> object = new LinkedHashMap<>();
		object.put(key, value);
		return new JsonContent(object);
	}

	public static JsonContent object(String key1, @Nullable Object value1, String key2, @Nullable Object value2) {
		Map<String, @Nullable Object> object = new LinkedHashMap<>();
		object.put(key1, value1);
		object.put(key2, value2);
		return new JsonContent(object);
	}

}
