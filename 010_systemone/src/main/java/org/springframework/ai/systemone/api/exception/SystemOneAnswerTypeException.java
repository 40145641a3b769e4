package org.springframework.ai.systemone.api.exception;

import org.springframework.ai.systemone.api.response.AnswerType;

/**
 * Thrown when the answer to a question has a different {@link AnswerType} than the one requested.
 */
public class SystemOneAnswerTypeException extends SystemOneException {

    private final String name;
    private final AnswerType expected;
    private final AnswerType actual;

    /**
     * The message is built from value() of both answer types, so neither expected nor actual may
     * be null.
     */
    public SystemOneAnswerTypeException(String name, AnswerType expected, AnswerType actual) {
        // The message names the actual type first and the requested type second, which is the
        // reverse of the parameter order.
        super("Answer '%s' is a %s answer, not a %s answer".formatted(name, actual.value(), expected.value()));
        this.name = name;
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * The name of the answer.
     */
    public String name() {
        return name;
    }

    /**
     * The answer type that was requested.
     */
    public AnswerType expected() {
        return expected;
    }

    /**
     * The answer's actual type.
     */
    public AnswerType actual() {
        return actual;
    }
}
