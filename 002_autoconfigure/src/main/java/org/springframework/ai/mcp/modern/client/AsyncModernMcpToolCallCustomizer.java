/*
 * Functional hook given a connection's identity, the ToolSpec of an async tool call and the tool
 * context, which may be null; it returns the ToolSpec to use for the call.
 */
package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpAsyncClient;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;

/**
 * The {@link McpAsyncClient} counterpart of {@link SyncModernMcpToolCallCustomizer}.
 */
@FunctionalInterface
public interface AsyncModernMcpToolCallCustomizer {

	McpAsyncClient.ToolSpec customize(McpModernConnectionInfo connectionInfo, McpAsyncClient.ToolSpec toolSpec,
			@Nullable ToolContext toolContext);

}
