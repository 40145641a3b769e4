/*
 * Binds the streamable HTTP connection settings found under this prefix into a map keyed by
 * connection name. Each entry is a record whose predicates turn the optional protocol, client
 * scope and listen values into booleans, with any unset value reading as false.
 */
package org.springframework.ai.mcp.client.common.autoconfigure.properties;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.ConstructorBinding;

/**
 * Spring Boot Configuration properties for Streamable-Http transport.
 *
 */
@ConfigurationProperties(McpStreamableHttpClientProperties.CONFIG_PREFIX)
public class McpStreamableHttpClientProperties {

	/**
	 * Configuration prefix for the Streamable-Http client.
	 */
	public static final String CONFIG_PREFIX = "spring.ai.mcp.client.streamable-http";

	/**
	 * There is no setter, so binding fills this same map through the getter; keys are the
	 * connection names.
	 */
	private final Map<String, ConnectionParameters> connections = new HashMap<>();

	public Map<String, ConnectionParameters> getConnections() {
		return this.connections;
	}

	public record ConnectionParameters(@Nullable String url, @Nullable String endpoint,
			McpClientModernProperties.@Nullable Protocol protocol, McpClientModernProperties.@Nullable ClientScope clientScope,
			@Nullable Boolean listen) {

		/**
		 * Marks the canonical constructor for binding, so a value missing from the properties
		 * stays null.
		 */
		@ConstructorBinding
		public ConnectionParameters {
		}

		/**
		 * Leaves protocol, client scope and listen null, so all four predicates below return
		 * false.
		 */
		public ConnectionParameters(@Nullable String url, @Nullable String endpoint) {
			this(url, endpoint, null, null, null);
		}

		/**
		 * A null protocol is not MODERN, so a connection without a protocol reads as not modern.
		 */
		public boolean isModern() {
			return this.protocol == McpClientModernProperties.Protocol.MODERN;
		}

		public boolean isSharedClient() {
			return this.clientScope == McpClientModernProperties.ClientScope.SHARED;
		}

		public boolean isCustomClientScope() {
			return this.clientScope == McpClientModernProperties.ClientScope.CUSTOM;
		}

		public boolean isListening() {
			// Comparing against Boolean.TRUE makes a null listen value mean not listening, with no
			// unboxing of null.
			return Boolean.TRUE.equals(this.listen);
		}

	}

}
