/*
 * Registers reflection hints with Spring's AOT support for the request and response types listed
 * below, so a native image can still reach them reflectively. registerHints walks the fixed type
 * list and registers each class with every member category. It then registers one more class that
 * is referred to only by its fully qualified name. The only state is the static list, which is
 * never modified after it is built.
 */
package org.springframework.ai.systemone.aot;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.systemone.api.JsonContent;
import org.springframework.ai.systemone.api.question.Choice;
import org.springframework.ai.systemone.api.question.Noul;
import org.springframework.ai.systemone.api.question.NoulCriteria;
import org.springframework.ai.systemone.api.question.Question;
import org.springframework.ai.systemone.api.question.QuestionType;
import org.springframework.ai.systemone.api.question.Score;
import org.springframework.ai.systemone.api.question.SystemOneRequest;
import org.springframework.ai.systemone.api.response.Answer;
import org.springframework.ai.systemone.api.response.AnswerType;
import org.springframework.ai.systemone.api.response.ChoiceAnswer;
import org.springframework.ai.systemone.api.response.ListModelsResponse;
import org.springframework.ai.systemone.api.response.ModelMetadata;
import org.springframework.ai.systemone.api.response.NoulAnswer;
import org.springframework.ai.systemone.api.response.ScoreAnswer;
import org.springframework.ai.systemone.api.response.SystemOneResponse;
import org.springframework.ai.systemone.api.response.UnknownAnswer;
import org.springframework.ai.systemone.api.response.Usage;
import org.springframework.aot.hint.MemberCategory;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.TypeReference;

public class SystemOneRuntimeHints implements RuntimeHintsRegistrar {

    /**
     * Any new request or response type must be added here, or it gets no reflection hint.
     */
    private static final List<Class<?>> SYSTEM_ONE_JSON_TYPES = List.of(
            // requests
            SystemOneRequest.class,
            Question.class,
            QuestionType.class,
            Noul.class,
            NoulCriteria.class,
            Choice.class,
            Score.class,
            JsonContent.class,
            // responses
            SystemOneResponse.class,
            Answer.class,
            AnswerType.class,
            NoulAnswer.class,
            ChoiceAnswer.class,
            ScoreAnswer.class,
            UnknownAnswer.class,
            Usage.class,
            ListModelsResponse.class,
            ModelMetadata.class
    );

    /**
     * This class is referenced by name through TypeReference rather than a Class literal, so this
     * class needs no compile-time access to it.
     */
    private static final String ANSWER_DESERIALIZER = "org.springframework.ai.systemone.api.response.AnswerDeserializer";

    @Override
    public void registerHints(RuntimeHints hints, @Nullable ClassLoader classLoader) {
        // Fetches all categories once and reuses them, giving every member of each type reflective
        // access.
        var mcs = MemberCategory.values();
        for (var type : SYSTEM_ONE_JSON_TYPES)
            hints.reflection().registerType(type, mcs);
        // Uses the same categories as the listed types.
        hints.reflection().registerType(TypeReference.of(ANSWER_DESERIALIZER), mcs);
    }
}
