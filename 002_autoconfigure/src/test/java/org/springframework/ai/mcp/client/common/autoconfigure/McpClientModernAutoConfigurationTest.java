/*
 * Tests the MODERN client auto-configuration by starting a fresh application context per run, each
 * with only McpClientModernAutoConfiguration plus the properties and beans a test adds. Most tests
 * point their connections at one stub MCP server shared by the class. One test starts its own
 * server so it can stop and restart it. Handler beans record what they receive in the static heard
 * queue, which tests read with timed polls because notifications arrive on other threads. Tests
 * that read heard clear it first. The last tests look at the handler registry and at endpointUri
 * directly, without calling a server.
 */
package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.McpSyncClient;
import reactor.core.publisher.Mono;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.ai.mcp.annotation.McpElicitation;
import org.springframework.ai.mcp.annotation.McpProgress;
import org.springframework.ai.mcp.annotation.McpSampling;
import org.springframework.ai.mcp.annotation.McpToolListChanged;
import org.springframework.ai.mcp.client.common.autoconfigure.properties.McpStreamableHttpClientProperties.ConnectionParameters;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpConnection;
import org.springframework.ai.mcp.modern.client.SyncModernMcpClientScope;
import org.springframework.ai.mcp.modern.client.SyncModernMcpConnection;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import stubs.ModernMcpServer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

class McpClientModernAutoConfigurationTest {

	/**
	 * Every connection property sits under this prefix, followed by the connection name and the
	 * setting.
	 */
	static final String PREFIX = "spring.ai.mcp.client.streamable-http.connections.";

	/**
	 * Static because the handler beans are created by each context and have no other way to report
	 * back. The blocking queue lets a test wait for a notification instead of racing it.
	 */
	static final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

	/**
	 * Shared by every test but the reconnect test, which needs a server it can stop.
	 */
	static ModernMcpServer server;

	/**
	 * Each withPropertyValues, withBean or withUserConfiguration call returns a new runner, so
	 * this field carries no settings from one test into the next.
	 */
	final ApplicationContextRunner runner = new ApplicationContextRunner()
		.withConfiguration(AutoConfigurations.of(McpClientModernAutoConfiguration.class));

	@BeforeAll
	static void startServer() throws Exception {
		// Started with port 0; tests read the real port back through server.port().
		server = ModernMcpServer.start(0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static String[] connection(String name, int port, String... settings) {
		String[] properties = new String[settings.length + 2];
		properties[0] = PREFIX + name + ".url=http://127.0.0.1:" + port;
		properties[1] = PREFIX + name + ".protocol=MODERN";
		for (int i = 0; i < settings.length; i++) {
			properties[i + 2] = PREFIX + name + "." + settings[i];
		}
		return properties;
	}

	/**
	 * Sums 1, 2 and 3 on the server and returns the first content item as text. Tests expect "6".
	 * A non-text first item fails with a ClassCastException.
	 */
	static String sum(McpSyncClient client) {
		McpSchema.CallToolResult result = client.tool("sum").arguments(Map.of("numbers", List.of(1, 2, 3))).call();
		return ((McpSchema.TextContent) result.content().get(0)).text();
	}

	/**
	 * The LEGACY connection must appear in neither list. Without spring.ai.mcp.client.type=ASYNC,
	 * only the sync connections bean exists.
	 */
	@Test
	void transportsAndConnectionsAreBuiltForTheModernConnectionsOnly() {
		this.runner.withPropertyValues(connection("calc", server.port()))
			.withPropertyValues(PREFIX + "old.url=http://127.0.0.1:1", PREFIX + "old.protocol=LEGACY")
			.run(context -> {
				List<?> transports = context.getBean("modernStreamableHttpTransports", List.class);
				assertThat(transports).extracting("name").containsExactly("calc");
				List<?> connections = context.getBean("modernMcpSyncConnections", List.class);
				assertThat(connections).extracting("info.name").containsExactly("calc");
				assertThat(context).doesNotHaveBean("modernMcpAsyncConnections");
			});
		// A second context from the same runner: CUSTOM scope without a SyncModernMcpClientScope
		// bean must stop startup with a message naming the connection.
		this.runner.withPropertyValues(connection("calc", server.port(), "client-scope=CUSTOM"))
			.run(context -> assertThat(context).hasFailed()
				.getFailure()
				.rootCause()
				.hasMessageContaining("'calc' sets client-scope=CUSTOM, but no SyncModernMcpClientScope bean"));
	}

	@Test
	void syncConnectionsCallToolsInEachScope() {
		// Counts how often the custom scope is asked for a client. The scope builds a new one each
		// time through the factory.
		AtomicInteger scoped = new AtomicInteger();
		this.runner.withPropertyValues(connection("shared", server.port(), "client-scope=SHARED"))
			.withPropertyValues(connection("request", server.port()))
			.withPropertyValues(connection("custom", server.port(), "client-scope=CUSTOM"))
			.withBean(SyncModernMcpClientScope.class, () -> (info, factory) -> {
				scoped.incrementAndGet();
				return factory.get();
			})
			.run(context -> {
				// Keys the connections by name. Collectors.toMap would throw on two connections
				// with the same name.
				@SuppressWarnings("unchecked")
				Map<String, SyncModernMcpConnection> connections = ((List<SyncModernMcpConnection>) context
					.getBean("modernMcpSyncConnections", List.class)).stream()
					.collect(java.util.stream.Collectors.toMap(c -> c.info().name(), c -> c));
				// Calls applicationClient once on each connection, which is the only call made on
				// "custom".
				connections.values().forEach(connection -> assertThat(sum(connection.applicationClient())).isEqualTo("6"));
				assertThat(connections.get("shared").applicationClient()).isSameAs(connections.get("shared").applicationClient());
				// "request" sets no client-scope, so the default hands out a new client on every
				// call.
				assertThat(connections.get("request").applicationClient())
					.isNotSameAs(connections.get("request").applicationClient());
				// The count is 1 because only the forEach above asked the custom connection for a
				// client.
				assertThat(scoped).hasValue(1);
			});
	}

	@Test
	void listChangedElicitationAndProgressReachTheAnnotatedMethods() {
		heard.clear();
		// listen=true lets the client receive the tool-list change that make_multiplier causes.
		// SyncHandlers answers the elicitation that greet raises.
		this.runner.withPropertyValues(connection("calc", server.port(), "client-scope=SHARED", "listen=true"))
			.withUserConfiguration(SyncHandlers.class)
			.run(context -> {
				McpSyncClient client = ((SyncModernMcpConnection) context.getBean("modernMcpSyncConnections", List.class)
					.get(0)).applicationClient();
				assertThat(sum(client)).isEqualTo("6");
				McpSchema.CallToolResult greeting = client.tool("greet").call();
				// The greeting holds the name that the elicitation handler accepted, which shows
				// the answer went back to the server.
				assertThat(((McpSchema.TextContent) greeting.content().get(0)).text()).isEqualTo("Hello, Ada!");
				client.tool("make_multiplier").arguments(Map.of("factor", 7)).call();
				List<String> got = new java.util.ArrayList<>();
				// Takes exactly five entries: three progress lines, one elicitation and one tool
				// list. ArrayList.add always returns true, so only the size ends the loop. A
				// timed-out poll adds null, which makes the assertions below fail instead of
				// hanging.
				while (got.size() < 5 && got.add(heard.poll(10, TimeUnit.SECONDS))) {
				}
				assertThat(got).contains("progress 1.0/3.0", "progress 2.0/3.0", "progress 3.0/3.0",
						"elicited What is your name?");
				// Matched by prefix and contents because the entry's position among the five is
				// not fixed.
				assertThat(got).anyMatch(entry -> entry.startsWith("tools [") && entry.contains("times_7"));
			});
	}

	@Test
	void listenStreamIsOpenedAgainAfterADropAndTheListsAreReadAgain() throws Exception {
		heard.clear();
		// A server of its own, so stopping it does not cut off the other tests.
		ModernMcpServer own = ModernMcpServer.start(0);
		int port = own.port();
		// The one-second cool-down keeps the wait for reconnection short after the server is gone.
		this.runner.withPropertyValues(connection("calc", port, "client-scope=SHARED", "listen=true"))
			.withPropertyValues("spring.ai.mcp.client.modern.unreachable-cool-down=1s")
			.withUserConfiguration(SyncHandlers.class)
			.run(context -> {
				// Gives the connection time to open its listen stream before the server goes away.
				Thread.sleep(500);
				own.stop();
				// Restarted on the same port, so the reconnecting client reaches this new server.
				ModernMcpServer again = ModernMcpServer.start(port);
				try {
					// No change is made: the tools are listed because changes may have been missed.
					assertThat(heard.poll(15, TimeUnit.SECONDS)).startsWith("tools [greet, make_multiplier, sum]");
				}
				finally {
					again.stop();
				}
			});
	}

	@Test
	void asyncConnectionCallsToolsAndHearsListChanges() {
		heard.clear();
		// ASYNC replaces the sync connections bean with the async one. AsyncHandlers provides a
		// list-changed method that returns Mono.
		this.runner.withPropertyValues("spring.ai.mcp.client.type=ASYNC")
			.withPropertyValues(connection("calc", server.port(), "listen=true"))
			.withUserConfiguration(AsyncHandlers.class)
			.run(context -> {
				assertThat(context).doesNotHaveBean("modernMcpSyncConnections");
				var client = ((AsyncModernMcpConnection) context.getBean("modernMcpAsyncConnections", List.class).get(0))
					.applicationClient();
				// then() subscribes to the times_11 call only after make_multiplier completes.
				// block() waits for the product, 11 × 4 = 44.
				McpSchema.CallToolResult result = client.tool("make_multiplier")
					.arguments(Map.of("factor", 11))
					.call()
					.then(client.tool("times_11").arguments(Map.of("x", 4)).call())
					.block();
				assertThat(((McpSchema.TextContent) result.content().get(0)).text()).isEqualTo("44");
				assertThat(heard.poll(10, TimeUnit.SECONDS)).contains("times_11");
			});
	}

	@Test
	void handlerMethodsAreMatchedByConnectionAndSignature() {
		// Registers handlers whose signatures only partly fit, so the registry must tell found
		// methods from usable ones.
		this.runner.withPropertyValues(connection("calc", server.port()))
			.withUserConfiguration(MismatchedHandlers.class)
			.run(context -> {
				ClientMcpSyncHandlersRegistry handlers = context.getBean(ClientMcpSyncHandlersRegistry.class);
				assertThat(handlers.hasHandlers("calc", McpToolListChanged.class)).isTrue();
				// Found but unusable: a sync list-changed method must return void, and this one
				// returns String.
				assertThat(handlers.handlesModernListChanged("calc", McpToolListChanged.class)).isFalse();
				assertThat(handlers.hasHandlers("calc", McpSampling.class)).isTrue();
				// The ElicitUrlRequest parameter makes it a URL elicitation handler, not a form
				// one.
				assertThat(handlers.handlesModernUrlElicitation("calc")).isTrue();
				assertThat(handlers.handlesModernFormElicitation("calc")).isFalse();
				// Returning Mono keeps this progress method out of the sync registry.
				assertThat(handlers.handlesModernProgress("calc")).isFalse();
				// Methods bound to "calc" give "other" no handlers.
				assertThat(handlers.hasHandlers("other", McpElicitation.class)).isFalse();
				assertThat(handlers.handlesModernUrlElicitation("other")).isFalse();
			});
	}

	@Test
	void endpointUriCompletesTheUrl() {
		// A trailing slash with no endpoint yields /mcp.
		assertThat(McpClientModernAutoConfiguration.endpointUri("a", new ConnectionParameters("http://h:1/", null)))
			.hasToString("http://h:1/mcp");
		// Base path and endpoint are joined with one slash, keeping the base query and fragment.
		assertThat(McpClientModernAutoConfiguration.endpointUri("a", new ConnectionParameters("http://h:1/x?k=v#f", "api")))
			.hasToString("http://h:1/x/api?k=v#f");
		// The endpoint's own query comes first, then the base query after &.
		assertThat(McpClientModernAutoConfiguration.endpointUri("a", new ConnectionParameters("http://h:1?k=v", "/m?t=1")))
			.hasToString("http://h:1/m?t=1&k=v");
		// /mcp is added even when the url already ends in /mcp.
		assertThat(McpClientModernAutoConfiguration.endpointUri("a", new ConnectionParameters("http://h:1/mcp", null)))
			.hasToString("http://h:1/mcp/mcp");
		// A blank url fails with the connection's name in the message.
		assertThatIllegalStateException()
			.isThrownBy(() -> McpClientModernAutoConfiguration.endpointUri("a", new ConnectionParameters(" ", null)))
			.withMessage("The MCP connection 'a' has no url");
	}

	/**
	 * Each method records what it received in heard under a fixed prefix that the tests match on.
	 */
	@Configuration(proxyBeanMethods = false)
	static class SyncHandlers {

		@McpToolListChanged(clients = "calc")
		public void tools(List<McpSchema.Tool> tools) {
			heard.add("tools " + tools.stream().map(McpSchema.Tool::name).toList());
		}

		@McpElicitation(clients = "calc")
		public McpSchema.ElicitResult name(McpSchema.ElicitFormRequest request) {
			heard.add("elicited " + request.message());
			// Accepting with a name is what lets greet finish with that name.
			return McpSchema.ElicitResult.accept(Map.of("name", "Ada"));
		}

		@McpProgress(clients = "calc")
		public void progress(McpSchema.ProgressParams progress) {
			heard.add("progress " + progress.progress() + "/" + progress.total());
		}

	}

	/**
	 * The add runs only when the returned Mono is subscribed.
	 */
	@Configuration(proxyBeanMethods = false)
	static class AsyncHandlers {

		@McpToolListChanged(clients = "calc")
		public Mono<Void> tools(List<McpSchema.Tool> tools) {
			return Mono.fromRunnable(() -> heard.add("tools " + tools.stream().map(McpSchema.Tool::name).toList()));
		}

	}

	/**
	 * Signatures chosen so that some of the methods fit the registry and some do not.
	 */
	@Configuration(proxyBeanMethods = false)
	static class MismatchedHandlers {

		@McpToolListChanged(clients = "calc")
		public String tools(List<McpSchema.Tool> tools) {
			return "a sync list-changed method must return void";
		}

		@McpSampling(clients = "calc")
		public McpSchema.CreateMessageResult sample(McpSchema.CreateMessageRequest request) {
			return null;
		}

		@McpElicitation(clients = "calc")
		public McpSchema.ElicitResult open(McpSchema.ElicitUrlRequest request) {
			return McpSchema.ElicitResult.decline();
		}

		@McpProgress(clients = "calc")
		public Mono<Void> progress(McpSchema.ProgressParams progress) {
			return Mono.empty();
		}

	}

}
