package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.SubscriptionEvent;
import reactor.core.publisher.Mono;

/**
 * The non-blocking counterpart of {@link SyncModernMcpChangeListener}: the next event
 * of a connection is passed on when the returned {@code Mono} completes.
 */
public interface AsyncModernMcpChangeListener {

	Mono<Void> changed(McpModernConnectionInfo connectionInfo, SubscriptionEvent event);

	default Mono<Void> streamEstablished(McpModernConnectionInfo connectionInfo) {
		return Mono.empty();
	}

	default Mono<Void> changesMayBeMissed(McpModernConnectionInfo connectionInfo) {
		return Mono.empty();
	}

}
