package org.springframework.ai.tool.toolsearch;

import org.jspecify.annotations.Nullable;

/**
 * A tool as the index knows it: its name, what it does, and the relevance a search gave it.
 */
public record ToolReference(String toolName, String summary, @Nullable Double relevanceScore) {

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		private @Nullable String toolName;

		private @Nullable String summary;

		private @Nullable Double relevanceScore;

		public Builder toolName(String toolName) {
			this.toolName = toolName;
			return this;
		}

		public Builder summary(String summary) {
			this.summary = summary;
			return this;
		}

		public Builder relevanceScore(double relevanceScore) {
			this.relevanceScore = relevanceScore;
			return this;
		}

		@SuppressWarnings("NullAway")
		public ToolReference build() {
			return new ToolReference(this.toolName, this.summary, this.relevanceScore);
		}

	}

}
