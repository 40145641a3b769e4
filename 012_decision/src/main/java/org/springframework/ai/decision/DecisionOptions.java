package org.springframework.ai.decision;

import org.jspecify.annotations.Nullable;

/**
 * Options of a decision call.
 */
public interface DecisionOptions {

	@Nullable String getModel();

	/** A builder that starts from these options. */
	DefaultDecisionOptions.Builder<?> mutate();

}
