/*
 * Turns the token usage of finished decision-model observations into meters in a given registry.
 */
package org.springframework.ai.decision.observation;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;

import org.springframework.ai.model.observation.ModelUsageMetricsGenerator;

/**
 * Records the token usage of each completed decision call as meters.
 */
public class DecisionModelMeterObservationHandler implements ObservationHandler<DecisionModelObservationContext> {

	private final MeterRegistry meterRegistry;

	public DecisionModelMeterObservationHandler(MeterRegistry meterRegistry) {
		this.meterRegistry = meterRegistry;
	}

	@Override
	public void onStop(DecisionModelObservationContext context) {
		// Skips recording when the context holds no response or the response has no metadata,
		// since usage is read from that metadata.
		if (context.getResponse() != null && context.getResponse().getMetadata() != null) {
			ModelUsageMetricsGenerator.generate(context.getResponse().getMetadata().usage(), context,
					this.meterRegistry);
		}
	}

	@Override
	public boolean supportsContext(Observation.Context context) {
		// Limits this handler to decision contexts, so other observations are not passed to
		// onStop.
		return context instanceof DecisionModelObservationContext;
	}

}
