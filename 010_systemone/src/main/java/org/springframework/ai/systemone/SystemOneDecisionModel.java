/*
 * Adapts System One to the DecisionModel interface. Each call combines the model's default options
 * with the prompt's, maps the prompt into a SystemOneRequest, sends it through the client inside a
 * decision-model observation and maps the reply back. The builder fills gaps: missing options get
 * the client's default model, and the provider defaults to "systemone". A missing registry becomes
 * a no-op one, and a missing convention becomes the default one. mutate() copies every setting
 * into a new builder, so a configured model can be varied without touching it.
 */
package org.springframework.ai.systemone;

import io.micrometer.observation.ObservationRegistry;

import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.decision.DecisionModel;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.observation.DecisionModelObservationContext;
import org.springframework.ai.decision.observation.DecisionModelObservationConvention;
import org.springframework.ai.decision.observation.DecisionModelObservationDocumentation;
import org.springframework.ai.decision.observation.DefaultDecisionModelObservationConvention;
import org.springframework.ai.systemone.api.SystemOneClient;
import org.springframework.ai.systemone.api.question.SystemOneRequest;
import org.springframework.ai.systemone.api.response.SystemOneResponse;
import org.springframework.util.Assert;

/**
 * A {@link DecisionModel} implementation for System One.
 */
public final class SystemOneDecisionModel implements DecisionModel {

	/**
	 * Provider name used when the builder is given none; it is recorded in every observation
	 * context.
	 */
	public static final String DEFAULT_PROVIDER = "systemone";

	private static final Log logger = LogFactory.getLog(SystemOneDecisionModel.class);

	/**
	 * Fallback convention, used when none is configured and passed as the default to every
	 * observation.
	 */
	private static final DecisionModelObservationConvention DEFAULT_OBSERVATION_CONVENTION = new DefaultDecisionModelObservationConvention();

	private final SystemOneClient systemOneClient;

	private final SystemOneDecisionOptions options;

	private final String provider;

	private final ObservationRegistry observationRegistry;

	private final DecisionModelObservationConvention observationConvention;

	private SystemOneDecisionModel(
			SystemOneClient systemOneClient, SystemOneDecisionOptions options, String provider,
			ObservationRegistry observationRegistry, DecisionModelObservationConvention observationConvention) {
		// Construction fails when neither the given options nor the client's default model name a
		// model.
		Assert.hasText(options.getModel(), "options must name a model");
		this.systemOneClient = systemOneClient;
		this.options = options;
		this.provider = provider;
		this.observationRegistry = observationRegistry;
		this.observationConvention = observationConvention;
	}

	public static Builder builder(SystemOneClient systemOneClient) {
		return new Builder(systemOneClient);
	}

	@Override
	public DecisionResponse call(DecisionPrompt prompt) {
		Assert.notNull(prompt, "prompt cannot be null");
		// Works on a copy from mutate(), so combining in the prompt's options never changes
		// this.options.
		SystemOneDecisionOptions.Builder optionsBuilder = this.options.mutate();
		if (prompt.getOptions() != null) {
			optionsBuilder.combineWith(prompt.getOptions().mutate());
		}
		SystemOneDecisionOptions options = optionsBuilder.build();
		String model = options.getModel();
		// Checked again on the combined options, since the prompt's options are merged in after
		// construction-time validation.
		Assert.hasText(model, "model cannot be null or empty");
		// Mapping runs before the observation starts, so unsupported inputs or questions fail with
		// the mapper's exception and no observation is recorded.
		SystemOneRequest request = SystemOneRequest.builder()
			.state(SystemOneDecisionMapper.state(prompt.getInstructions()))
			.model(model)
			.questions(SystemOneDecisionMapper.questions(prompt))
			.build();
		// The guard avoids building the request string unless trace logging is enabled.
		if (logger.isTraceEnabled()) {
			logger.trace("SystemOneDecisionModel call " + model + " with the following request: " + request);
		}
		// The observation gets a prompt carrying the combined options, so it reports the options
		// actually used, while the mapper still receives the original prompt.
		DecisionPrompt observedPrompt = prompt.mutate().options(options).build();
		DecisionModelObservationContext observationContext = DecisionModelObservationContext.builder()
			.decisionPrompt(observedPrompt)
			.provider(this.provider)
			.build();
		// The response is attached to the context inside the observed block before it is returned,
		// so the convention can read it when the observation stops.
		return Objects.requireNonNull(
				DecisionModelObservationDocumentation.DECISION_MODEL_OPERATION
					.observation(this.observationConvention, DEFAULT_OBSERVATION_CONVENTION, () -> observationContext,
							this.observationRegistry)
					.observe(() -> {
						SystemOneResponse response = this.systemOneClient.systemOne(request);
						DecisionResponse decisionResponse = SystemOneDecisionMapper.response(prompt, response);
						observationContext.setResponse(decisionResponse);
						return decisionResponse;
					}));
	}

	public SystemOneDecisionOptions getOptions() {
		return this.options;
	}

	public String getProvider() {
		return this.provider;
	}

	public Builder mutate() {
		return new Builder(this);
	}

	public static final class Builder {

		private final SystemOneClient systemOneClient;

		/**
		 * Null until set; build() then substitutes empty options.
		 */
		private @Nullable SystemOneDecisionOptions options;

		private String provider = DEFAULT_PROVIDER;

		private @Nullable ObservationRegistry observationRegistry;

		private @Nullable DecisionModelObservationConvention observationConvention;

		private Builder(SystemOneClient systemOneClient) {
			Assert.notNull(systemOneClient, "systemOneClient cannot be null");
			this.systemOneClient = systemOneClient;
		}

		/**
		 * Copy constructor for mutate(), carrying over every setting, including the
		 * already-resolved options.
		 */
		private Builder(SystemOneDecisionModel model) {
			this.systemOneClient = model.systemOneClient;
			this.options = model.options;
			this.provider = model.provider;
			this.observationRegistry = model.observationRegistry;
			this.observationConvention = model.observationConvention;
		}

		public Builder options(@Nullable SystemOneDecisionOptions options) {
			this.options = options;
			return this;
		}

		public Builder provider(String provider) {
			// Unlike the other setters, this one rejects null and blank values, so the provider is
			// never left empty.
			Assert.hasText(provider, "provider cannot be null or empty");
			this.provider = provider;
			return this;
		}

		public Builder observationRegistry(@Nullable ObservationRegistry observationRegistry) {
			this.observationRegistry = observationRegistry;
			return this;
		}

		public Builder observationConvention(@Nullable DecisionModelObservationConvention observationConvention) {
			this.observationConvention = observationConvention;
			return this;
		}

		public SystemOneDecisionModel build() {
			SystemOneDecisionOptions options = Objects.requireNonNullElseGet(this.options,
					() -> SystemOneDecisionOptions.builder().build());
			// Only a missing model is filled from the client; a model set in the options takes
			// precedence over the client's default.
			if (options.getModel() == null) {
				options = options.mutate().model(this.systemOneClient.defaultModel()).build();
			}
			return new SystemOneDecisionModel(this.systemOneClient, options, this.provider,
					Objects.requireNonNullElse(this.observationRegistry, ObservationRegistry.NOOP),
					Objects.requireNonNullElse(this.observationConvention, DEFAULT_OBSERVATION_CONVENTION));
		}

	}

}
