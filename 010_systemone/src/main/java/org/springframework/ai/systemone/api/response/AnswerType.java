package org.springframework.ai.systemone.api.response;

/**
 * The kinds of answer, by their wire names.
 */
public enum AnswerType {

	NOUL("noul"), CHOICE("choice"), SCORE("score"), UNKNOWN("unknown");

	private final String value;

	AnswerType(String value) {
		this.value = value;
	}

	public String value() {
		return this.value;
	}

	/** The type of a wire name; names this client does not know are UNKNOWN. */
	public static AnswerType of(String value) {
		for (AnswerType type : values()) {
			if (type.value.equals(value)) {
				return type;
			}
		}
		return UNKNOWN;
	}

}
