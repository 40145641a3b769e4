package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.common.McpTransportContext;
import reactor.core.publisher.Mono;

/**
 * Supplies the transport context (for example the caller's credentials) of the requests
 * an async connection sends; it may read the Reactor context of the request.
 */
@FunctionalInterface
public interface AsyncModernMcpTransportContextProvider {

	Mono<McpTransportContext> transportContext(McpModernConnectionInfo connectionInfo);

}
