package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.SubscriptionEvent;

/**
 * Hears the changes the servers of the listening MODERN connections announce.
 */
public interface SyncModernMcpChangeListener {

	void changed(McpModernConnectionInfo connectionInfo, SubscriptionEvent event);

	/**
	 * The listen stream of the connection has been opened, at first or again after a
	 * drop.
	 */
	default void streamEstablished(McpModernConnectionInfo connectionInfo) {
	}

	/**
	 * Called after {@link #streamEstablished} when the stream was open before: changes
	 * made while it was closed were not heard.
	 */
	default void changesMayBeMissed(McpModernConnectionInfo connectionInfo) {
	}

}
