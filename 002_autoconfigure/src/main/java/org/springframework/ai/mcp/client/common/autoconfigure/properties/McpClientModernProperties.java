package org.springframework.ai.mcp.client.common.autoconfigure.properties;

import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties of modern MCP client connections, under the
 * {@code spring.ai.mcp.client.modern} prefix.
 *
 */
@ConfigurationProperties(McpClientModernProperties.CONFIG_PREFIX)
public class McpClientModernProperties {

	/**
	 * Configuration prefix for MCP client modern properties.
	 */
	public static final String CONFIG_PREFIX = "spring.ai.mcp.client.modern";

	/**
	 * Duration of a tool call, a resource read, or a prompt retrieval when the modern
	 * client of a connection is called without a timeout.
	 */
	private @Nullable Duration callTimeout;

	/**
	 * Time for which a connection keeps its stream closed after finding its server
	 * unreachable.
	 */
	private Duration unreachableCoolDown = Duration.ofSeconds(30);

	/**
	 * Null when not configured. No default duration is substituted here.
	 */
	public @Nullable Duration getCallTimeout() {
		return this.callTimeout;
	}

	public void setCallTimeout(@Nullable Duration callTimeout) {
		this.callTimeout = callTimeout;
	}

	/**
	 * Defaults to 30 seconds unless a bound value replaces it.
	 */
	public Duration getUnreachableCoolDown() {
		return this.unreachableCoolDown;
	}

	/**
	 * Nothing here checks the value, so a zero or negative duration is stored as given.
	 */
	public void setUnreachableCoolDown(Duration unreachableCoolDown) {
		this.unreachableCoolDown = unreachableCoolDown;
	}

	/**
	 * Protocol a streamable HTTP connection speaks; only MODERN connections are built by
	 * the modern client auto-configuration.
	 */
	public enum Protocol {

		/**
		 * The session-based protocol of the other MCP client auto-configurations.
		 */
		LEGACY,

		/**
		 * The sessionless MODERN protocol.
		 */
		MODERN

	}

	/**
	 * Type of client a modern MCP client connection uses.
	 */
	public enum ClientScope {

		/**
		 * New client for every request.
		 */
		PER_REQUEST,

		/**
		 * Single client for all the requests.
		 */
		SHARED,

		/**
		 * Fully customized client.
		 */
		CUSTOM

	}

}
