/*
 * Carries a decision prompt, and later its response, through a Micrometer observation, tagged with
 * the operation type decision and a provider name. Its constructor is package-private, so code
 * outside the package creates it through the builder, which requires a prompt and a non-blank
 * provider.
 */
package org.springframework.ai.decision.observation;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.model.observation.ModelObservationContext;
import org.springframework.ai.observation.AiOperationMetadata;
import org.springframework.util.Assert;

/**
 * Observation context of a decision model call.
 */
public class DecisionModelObservationContext extends ModelObservationContext<DecisionPrompt, DecisionResponse> {

	/**
	 * Used as the operation type, and so as the start of the default contextual name.
	 */
	public static final String OPERATION_TYPE = "decision";

	DecisionModelObservationContext(DecisionPrompt decisionPrompt, String provider) {
		super(decisionPrompt, AiOperationMetadata.builder().operationType(OPERATION_TYPE).provider(provider).build());
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private @Nullable DecisionPrompt decisionPrompt;

		private @Nullable String provider;

		public Builder decisionPrompt(DecisionPrompt decisionPrompt) {
			this.decisionPrompt = decisionPrompt;
			return this;
		}

		public Builder provider(String provider) {
			this.provider = provider;
			return this;
		}

		public DecisionModelObservationContext build() {
			// Fails with IllegalArgumentException before construction when either value is
			// missing; a blank provider counts as missing.
			Assert.notNull(this.decisionPrompt, "decisionPrompt must not be null");
			Assert.hasText(this.provider, "provider must not be empty");
			return new DecisionModelObservationContext(this.decisionPrompt, this.provider);
		}

	}

}
