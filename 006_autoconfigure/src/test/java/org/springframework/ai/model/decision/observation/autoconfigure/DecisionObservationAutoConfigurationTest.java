/*
 * Checks that the decision observation auto-configuration adds a meter observation handler only
 * when a MeterRegistry bean exists. It also checks that the handler turns a decision call's token
 * usage into a counter. The test drives one observation by hand. It builds a prompt and context,
 * then runs an observe block that sets a response carrying usage. Last, it reads the input-token
 * counter back from the context's registry.
 */
package org.springframework.ai.model.decision.observation.autoconfigure;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.observation.ObservationRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.DecisionResponseMetadata;
import org.springframework.ai.decision.answer.YesNoAnswer;
import org.springframework.ai.decision.observation.DecisionModelMeterObservationHandler;
import org.springframework.ai.decision.observation.DecisionModelObservationContext;
import org.springframework.ai.decision.observation.DecisionModelObservationDocumentation;
import org.springframework.ai.decision.observation.DefaultDecisionModelObservationConvention;
import org.springframework.ai.decision.question.YesNoQuestion;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class DecisionObservationAutoConfigurationTest {

	final ApplicationContextRunner runner = new ApplicationContextRunner()
		.withConfiguration(AutoConfigurations.of(DecisionObservationAutoConfiguration.class));

	@Test
	void meterHandlerRecordsADecisionCallWhenAMeterRegistryIsPresent() {
		// Without a MeterRegistry bean the handler bean is absent, which is the negative half of
		// the condition.
		this.runner.run(context -> assertThat(context).doesNotHaveBean(DecisionModelMeterObservationHandler.class));
		this.runner.withBean(SimpleMeterRegistry.class).run(context -> {
			MeterRegistry meters = context.getBean(MeterRegistry.class);
			// A fresh ObservationRegistry is used instead of one from the context, so the handler
			// must be attached by hand on the next line. Without that attachment the observation
			// would reach no meter.
			ObservationRegistry observations = ObservationRegistry.create();
			observations.observationConfig().observationHandler(context.getBean(DecisionModelMeterObservationHandler.class));

			DecisionPrompt prompt = DecisionPrompt.builder().text("t")
				.question("q", YesNoQuestion.builder().text("q?").build()).build();
			var observationContext = DecisionModelObservationContext.builder().decisionPrompt(prompt).provider("systemone").build();
			// Passing null as the custom convention leaves the
			// DefaultDecisionModelObservationConvention given here in effect.
			DecisionModelObservationDocumentation.DECISION_MODEL_OPERATION
				.observation(null, new DefaultDecisionModelObservationConvention(), () -> observationContext, observations)
				.observe(() -> observationContext.setResponse(DecisionResponse.builder(prompt)
					.metadata(DecisionResponseMetadata.builder().model("m").usage(new DefaultUsage(7, 1)).build())
					.answer("q", YesNoAnswer.builder().probability(1).build())
					.build()));
			// DefaultUsage(7, 1) carries 7 prompt tokens and 1 completion token. Only the 7 appear
			// under the input token type.
			assertThat(meters.find("gen_ai.client.token.usage").tag("gen_ai.token.type", "input").counter().count())
				.isEqualTo(7);
		});
	}

}
