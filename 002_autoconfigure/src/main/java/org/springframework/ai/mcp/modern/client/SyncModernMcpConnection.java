package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpSyncClient;

import java.util.function.Supplier;

/**
 * A MODERN MCP connection of the application and the way it hands out its clients.
 *
 * @param info name and client identity of the connection
 * @param clients supplies the client for a request: always the same one for a shared
 * connection, a new one per call, or the one its scope selects
 */
public record SyncModernMcpConnection(McpModernConnectionInfo info, Supplier<McpSyncClient> clients) {

	public static SyncModernMcpConnection shared(McpModernConnectionInfo info, McpSyncClient client) {
		return new SyncModernMcpConnection(info, () -> client);
	}

	public static SyncModernMcpConnection perRequest(McpModernConnectionInfo info, Supplier<McpSyncClient> clientFactory) {
		return new SyncModernMcpConnection(info, clientFactory);
	}

	public static SyncModernMcpConnection scoped(McpModernConnectionInfo info, Supplier<McpSyncClient> clientFactory,
			SyncModernMcpClientScope scope) {
		return new SyncModernMcpConnection(info, () -> scope.client(info, clientFactory));
	}

	/**
	 * The client for calls the application makes on its own behalf, such as listing
	 * after a change.
	 */
	public McpSyncClient applicationClient() {
		return this.clients.get();
	}

}
