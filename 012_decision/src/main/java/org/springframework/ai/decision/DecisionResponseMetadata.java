/*
 * Records the id, model name and token usage reported for a decision call, with a builder that
 * sets them one by one.
 */
package org.springframework.ai.decision;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.metadata.EmptyUsage;
import org.springframework.ai.chat.metadata.Usage;

/**
 * Who answered a decision call and what it cost.
 */
public record DecisionResponseMetadata(@Nullable String id, @Nullable String model, Usage usage) {

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		/**
		 * Stays null unless set, as does model.
		 */
		private @Nullable String id;

		private @Nullable String model;

		/**
		 * Starts as EmptyUsage, so build() yields a usage value even when usage is never set.
		 */
		private Usage usage = new EmptyUsage();

		public Builder id(@Nullable String id) {
			this.id = id;
			return this;
		}

		public Builder model(@Nullable String model) {
			this.model = model;
			return this;
		}

		public Builder usage(Usage usage) {
			this.usage = usage;
			return this;
		}

		public DecisionResponseMetadata build() {
			return new DecisionResponseMetadata(this.id, this.model, this.usage);
		}

	}

}
