package org.springframework.ai.tool.toolsearch;

/**
 * Per-session index of tools that can be searched for the ones serving a request.
 */
public interface ToolIndex {

	void indexTool(String sessionId, ToolReference toolReference);

	void clearIndex(String sessionId);

	ToolSearchResponse search(ToolSearchRequest toolSearchRequest);

}
