package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

/**
 * Identity of a MODERN MCP connection: its name in the configuration and the
 * implementation its clients announce to the server.
 *
 * @param name name of the connection in the configuration
 * @param clientInfo name and version of the clients of the connection
 */
public record McpModernConnectionInfo(String name, McpSchema.Implementation clientInfo) {

}
