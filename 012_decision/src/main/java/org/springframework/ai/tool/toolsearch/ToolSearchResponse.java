/*
 * Carries the tool references a search found, a match count set on its own rather than taken from
 * the list size, and optional metadata on how the search ran. Both the response and its metadata
 * are assembled through mutable builders whose fields start empty.
 */
package org.springframework.ai.tool.toolsearch;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The tools a search found, best first, with how the search ran.
 */
public record ToolSearchResponse(List<ToolReference> toolReferences, int totalMatches,
		@Nullable SearchMetadata searchMetadata) {

	public static Builder builder() {
		return new Builder();
	}

	public record SearchMetadata(String searchType, String query, long searchTimeMs) {

		public static Builder builder() {
			return new Builder();
		}

		public static final class Builder {

			/**
			 * Empty strings and zero time are the defaults, so metadata built with no setters
			 * still has non-null fields.
			 */
			private String searchType = "";

			private String query = "";

			private long searchTimeMs;

			public Builder searchType(String searchType) {
				this.searchType = searchType;
				return this;
			}

			public Builder query(String query) {
				this.query = query;
				return this;
			}

			public Builder searchTimeMs(long searchTimeMs) {
				this.searchTimeMs = searchTimeMs;
				return this;
			}

			public SearchMetadata build() {
				return new SearchMetadata(this.searchType, this.query, this.searchTimeMs);
			}

		}

	}

	public static final class Builder {

		/**
		 * Defaults to an empty list, so a response built without toolReferences() never holds null
		 * here.
		 */
		private List<ToolReference> toolReferences = List.of();

		private int totalMatches;

		private @Nullable SearchMetadata searchMetadata;

		public Builder toolReferences(List<ToolReference> toolReferences) {
			// The copy is unmodifiable and detached from the caller's list; List.copyOf throws
			// NullPointerException on a null list or a null element.
			this.toolReferences = List.copyOf(toolReferences);
			return this;
		}

		public Builder totalMatches(int totalMatches) {
			this.totalMatches = totalMatches;
			return this;
		}

		public Builder searchMetadata(SearchMetadata searchMetadata) {
			this.searchMetadata = searchMetadata;
			return this;
		}

		public ToolSearchResponse build() {
			return new ToolSearchResponse(this.toolReferences, this.totalMatches, this.searchMetadata);
		}

	}

}
