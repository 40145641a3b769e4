package org.springframework.ai.tool.toolsearch;

import org.jspecify.annotations.Nullable;

/**
 * A search of a session's tools for a request, optionally narrowed to a category.
 */
public record ToolSearchRequest(String query, @Nullable String sessionId, @Nullable String categoryFilter,
		@Nullable Integer maxResults) {

}
