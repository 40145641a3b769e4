package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpSyncClient;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;

/**
 * Adjusts the tool call of a connection before it is sent, for example with handlers
 * that see the tool context of the call.
 */
@FunctionalInterface
public interface SyncModernMcpToolCallCustomizer {

	McpSyncClient.ToolSpec customize(McpModernConnectionInfo connectionInfo, McpSyncClient.ToolSpec toolSpec,
			@Nullable ToolContext toolContext);

}
