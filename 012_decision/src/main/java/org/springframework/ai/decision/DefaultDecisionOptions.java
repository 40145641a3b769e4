package org.springframework.ai.decision;

import org.jspecify.annotations.Nullable;

/**
 * Portable {@link DecisionOptions}: the model name.
 */
public class DefaultDecisionOptions implements DecisionOptions {

	private final @Nullable String model;

	protected DefaultDecisionOptions(@Nullable String model) {
		this.model = model;
	}

	@Override
	public @Nullable String getModel() {
		return this.model;
	}

	@Override
	public Builder<?> mutate() {
		return new Builder<>().model(this.model);
	}

	@Override
	public String toString() {
		return "DefaultDecisionOptions{model='" + this.model + "'}";
	}

	/**
	 * Builder of decision options; subclasses add their own options and build their own type.
	 */
	public static class Builder<B extends Builder<B>> {

		protected @Nullable String model;

		@SuppressWarnings("unchecked")
		protected B self() {
			return (B) this;
		}

		public B model(@Nullable String model) {
			this.model = model;
			return self();
		}

		/** Takes every option the other builder sets, keeping this one's where the other's is unset. */
		public B combineWith(Builder<?> other) {
			if (other.model != null) {
				this.model = other.model;
			}
			return self();
		}

		public DecisionOptions build() {
			return new DefaultDecisionOptions(this.model);
		}

	}

}
