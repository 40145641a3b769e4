/*
 * Called by a scoped async connection whenever it needs a client, given the connection's identity
 * and a factory for new clients.
 */
package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpAsyncClient;

import java.util.function.Supplier;

/**
 * The {@link McpAsyncClient} counterpart of {@link SyncModernMcpClientScope}.
 */
@FunctionalInterface
public interface AsyncModernMcpClientScope {

	McpAsyncClient client(McpModernConnectionInfo connectionInfo, Supplier<McpAsyncClient> clientFactory);

}
