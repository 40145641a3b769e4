package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpAsyncClient;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The {@link McpAsyncClient} counterpart of {@link SyncModernMcpConnection}.
 *
 * @param info name and client identity of the connection
 * @param clients supplies the client for a request
 * @param transportContext supplies the transport context its callers' requests carry,
 * or {@code null}
 */
public record AsyncModernMcpConnection(McpModernConnectionInfo info, Supplier<McpAsyncClient> clients,
		@Nullable AsyncModernMcpTransportContextProvider transportContext) {

	public static AsyncModernMcpConnection shared(McpModernConnectionInfo info, McpAsyncClient client) {
		return new AsyncModernMcpConnection(info, () -> client, null);
	}

	public static AsyncModernMcpConnection perRequest(McpModernConnectionInfo info,
			Supplier<McpAsyncClient> clientFactory) {
		return new AsyncModernMcpConnection(info, clientFactory, null);
	}

	public static AsyncModernMcpConnection scoped(McpModernConnectionInfo info, Supplier<McpAsyncClient> clientFactory,
			AsyncModernMcpClientScope scope) {
		return new AsyncModernMcpConnection(info, () -> scope.client(info, clientFactory), null);
	}

	public AsyncModernMcpConnection withTransportContext(AsyncModernMcpTransportContextProvider provider) {
		return new AsyncModernMcpConnection(this.info, this.clients, provider);
	}

	/**
	 * The client for calls the application makes on its own behalf.
	 */
	public McpAsyncClient applicationClient() {
		return this.clients.get();
	}

}
