/*
 * Describes the single decision-model observation: its default convention and its four
 * low-cardinality tag keys.
 */
package org.springframework.ai.decision.observation;

import io.micrometer.common.docs.KeyName;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationConvention;
import io.micrometer.observation.docs.ObservationDocumentation;

import org.springframework.ai.observation.conventions.AiObservationAttributes;

/**
 * The decision model observation.
 */
public enum DecisionModelObservationDocumentation implements ObservationDocumentation {

	DECISION_MODEL_OPERATION {
		@Override
		public Class<? extends ObservationConvention<? extends Observation.Context>> getDefaultConvention() {
			// Names the convention used when a caller supplies no custom one.
			return DefaultDecisionModelObservationConvention.class;
		}

		@Override
		public KeyName[] getLowCardinalityKeyNames() {
			// Each method reference serves as a KeyName that returns that attribute's key,
			// matching the four tags the default convention emits.
			return new KeyName[] { AiObservationAttributes.AI_OPERATION_TYPE::value,
					AiObservationAttributes.AI_PROVIDER::value, AiObservationAttributes.REQUEST_MODEL::value,
					AiObservationAttributes.RESPONSE_MODEL::value };
		}
	}

}
