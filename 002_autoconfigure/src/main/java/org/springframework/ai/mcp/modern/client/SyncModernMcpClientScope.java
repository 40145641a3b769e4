package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpSyncClient;

import java.util.function.Supplier;

/**
 * Selects the client of a connection that sets {@code client-scope=CUSTOM}, for
 * example one per user, building the new ones with the connection's factory.
 */
@FunctionalInterface
public interface SyncModernMcpClientScope {

	McpSyncClient client(McpModernConnectionInfo connectionInfo, Supplier<McpSyncClient> clientFactory);

}
