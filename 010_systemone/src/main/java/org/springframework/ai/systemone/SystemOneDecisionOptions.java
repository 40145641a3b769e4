/*
 * Decision options that hold only a model name. mutate() and the builder carry that single value
 * across, so any new option must be copied in both places to survive a round trip.
 */
package org.springframework.ai.systemone;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.decision.DefaultDecisionOptions;

/**
 * DecisionOptions convenience class for System One specific options.
 */
public class SystemOneDecisionOptions extends DefaultDecisionOptions {

	protected SystemOneDecisionOptions(@Nullable String model) {
		super(model);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Builder mutate() {
		// Copies only the model, so mutate().build() gives options equal in content to these.
		return builder().model(getModel());
	}

	@Override
	public String toString() {
		return "SystemOneDecisionOptions{" + "model='" + getModel() + '\'' + '}';
	}

	public static class Builder extends DefaultDecisionOptions.Builder<Builder> {

		@Override
		public SystemOneDecisionOptions build() {
			return new SystemOneDecisionOptions(this.model);
		}

	}

}
