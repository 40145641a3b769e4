/*
 * Names every decision observation gen_ai.client.operation and tags it with operation type,
 * provider, request model and response model. The request model comes from the prompt's options
 * and the response model from the response metadata. Both model tags fall back to none when no
 * model name is available.
 */
package org.springframework.ai.decision.observation;

import io.micrometer.common.KeyValue;
import io.micrometer.common.KeyValues;

import org.springframework.ai.decision.DecisionOptions;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.observation.conventions.AiObservationAttributes;
import org.springframework.util.StringUtils;

/**
 * Default names and tags: the generative-AI client operation, tagged with operation, provider and
 * request and response models.
 */
public class DefaultDecisionModelObservationConvention implements DecisionModelObservationConvention {

	public static final String DEFAULT_NAME = "gen_ai.client.operation";

	private static final String NONE = "none";

	@Override
	public String getName() {
		return DEFAULT_NAME;
	}

	@Override
	public String getContextualName(DecisionModelObservationContext context) {
		String model = requestModel(context);
		// Gives just decision when no request model is known; otherwise, for a model m1, it gives
		// decision m1.
		return NONE.equals(model) ? context.getOperationMetadata().operationType()
				: context.getOperationMetadata().operationType() + " " + model;
	}

	@Override
	public KeyValues getLowCardinalityKeyValues(DecisionModelObservationContext context) {
		DecisionResponse response = context.getResponse();
		// Falls back to none when the call has no response yet, no metadata, or a blank model
		// name.
		String responseModel = response != null && response.getMetadata() != null
				&& StringUtils.hasText(response.getMetadata().model()) ? response.getMetadata().model() : NONE;
		return KeyValues.of(
				KeyValue.of(AiObservationAttributes.AI_OPERATION_TYPE.value(),
						context.getOperationMetadata().operationType()),
				KeyValue.of(AiObservationAttributes.AI_PROVIDER.value(), context.getOperationMetadata().provider()),
				KeyValue.of(AiObservationAttributes.REQUEST_MODEL.value(), requestModel(context)),
				KeyValue.of(AiObservationAttributes.RESPONSE_MODEL.value(), responseModel));
	}

	private static String requestModel(DecisionModelObservationContext context) {
		DecisionOptions options = context.getRequest().getOptions();
		// Absent options, or a null or blank model name, give none.
		return options != null && StringUtils.hasText(options.getModel()) ? options.getModel() : NONE;
	}

}
