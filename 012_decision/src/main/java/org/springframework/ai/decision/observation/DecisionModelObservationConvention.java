/*
 * Narrows an observation convention to decision-model contexts, so implementations supply only
 * names and key values.
 */
package org.springframework.ai.decision.observation;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;

/**
 * Names and tags of decision model observations.
 */
public interface DecisionModelObservationConvention extends ObservationConvention<DecisionModelObservationContext> {

	@Override
	default boolean supportsContext(Observation.Context context) {
		// Also matches subclasses of the decision context.
		return context instanceof DecisionModelObservationContext;
	}

}
