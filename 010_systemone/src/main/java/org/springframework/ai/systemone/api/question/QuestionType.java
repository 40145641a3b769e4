package org.springframework.ai.systemone.api.question;

/**
 * The kinds of question, by their wire names.
 */
public enum QuestionType {

	NOUL("noul"), CHOICE("choice"), SCORE("score");

	private final String value;

	QuestionType(String value) {
		this.value = value;
	}

	public String value() {
		return this.value;
	}

}
