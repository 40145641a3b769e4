package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.client.transport.McpClientTransport;

/**
 * Pair of a {@link McpClientTransport modern client's transport} and the name assigned
 * to it.
 *
 * @param name name of a transport, with respect to its type.
 * @param transport the MCP client transport itself.
 */
public record NamedModernClientMcpTransport(String name, McpClientTransport transport) {

}
