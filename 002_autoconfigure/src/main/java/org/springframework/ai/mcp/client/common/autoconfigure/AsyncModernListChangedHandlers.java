/*
 * Reacts to the tools, prompts and resources list-changed events of the connections it was built
 * for. For each event it lists that kind again through the connection's application client and
 * passes the full list to the registry's async list-changed methods. Prompts and resources are
 * read page by page until the cursor runs out, while tools are read in one list call.
 * streamEstablished and changesMayBeMissed together track which connections had their stream
 * opened a second time. For those, the three listings run again in order, and each failure is
 * logged on its own.
 */
package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.client.McpAsyncClient;
import io.modelcontextprotocol.modern.client.SubscriptionEvent;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.McpPromptListChanged;
import org.springframework.ai.mcp.annotation.McpResourceListChanged;
import org.springframework.ai.mcp.annotation.McpToolListChanged;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpChangeListener;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpConnection;
import org.springframework.ai.mcp.modern.client.McpModernConnectionInfo;

/**
 * The async counterpart of {@link ModernListChangedHandlers}: on a list-changed event of
 * a listening MODERN connection, its application client lists again and the
 * list-changed methods of the application get the list.
 */
final class AsyncModernListChangedHandlers implements AsyncModernMcpChangeListener {

	private static final Log logger = LogFactory.getLog(AsyncModernListChangedHandlers.class);

	/**
	 * Cap on the pages read for one listing, so a server that keeps returning a cursor ends in an
	 * error instead of an endless loop.
	 */
	private static final int MAX_LIST_PAGES = 100;

	private static final List<Class<? extends Annotation>> LIST_CHANGED_ANNOTATIONS = List
		.of(McpToolListChanged.class, McpPromptListChanged.class, McpResourceListChanged.class);

	/**
	 * Holds only the connections with at least one matching list-changed method, as chosen by
	 * forConnections; events of other connections are ignored.
	 */
	private final Map<String, AsyncModernMcpConnection> connections;

	private final ClientMcpAsyncHandlersRegistry handlers;

	/**
	 * Each connection's application client is fetched on its first listing and then reused for
	 * later listings.
	 */
	private final Map<String, McpAsyncClient> clients = new ConcurrentHashMap<>();

	/**
	 * Names seen with an established stream at least once.
	 */
	private final Set<String> establishedBefore = ConcurrentHashMap.newKeySet();

	/**
	 * Names whose stream was established again and whose relisting has not yet run;
	 * changesMayBeMissed consumes the mark.
	 */
	private final Set<String> establishedAgain = ConcurrentHashMap.newKeySet();

	private AsyncModernListChangedHandlers(Map<String, AsyncModernMcpConnection> connections,
			ClientMcpAsyncHandlersRegistry handlers) {
		// Immutable copy, so the connection set is fixed after construction.
		this.connections = Map.copyOf(connections);
		this.handlers = handlers;
	}

	/**
	 * Creates a listener for the connections which have a list-changed method the
	 * registry handles, or returns {@code null} when none has.
	 */
	static @Nullable AsyncModernListChangedHandlers forConnections(
			Collection<AsyncModernMcpConnection> listeningConnections, ClientMcpAsyncHandlersRegistry handlers) {
		// Keeps the connections in the order they were given.
		Map<String, AsyncModernMcpConnection> connections = new LinkedHashMap<>();
		for (AsyncModernMcpConnection connection : listeningConnections) {
			String name = connection.info().name();
			if (LIST_CHANGED_ANNOTATIONS.stream()
				.anyMatch(annotationType -> handlers.handlesModernListChanged(name, annotationType))) {
				connections.put(name, connection);
			}
		}
		// Returns null rather than a listener with nothing to do.
		return connections.isEmpty() ? null : new AsyncModernListChangedHandlers(connections, handlers);
	}

	@Override
	public Mono<Void> changed(McpModernConnectionInfo connectionInfo, SubscriptionEvent event) {
		String name = connectionInfo.name();
		// Events of connections without a handler complete at once.
		if (!this.connections.containsKey(name)) {
			return Mono.empty();
		}
		if (event instanceof SubscriptionEvent.ToolsListChanged) {
			return toolsChanged(name);
		}
		if (event instanceof SubscriptionEvent.PromptsListChanged) {
			return promptsChanged(name);
		}
		if (event instanceof SubscriptionEvent.ResourcesListChanged) {
			return resourcesChanged(name);
		}
		return Mono.empty();
	}

	@Override
	public Mono<Void> streamEstablished(McpModernConnectionInfo connectionInfo) {
		String name = connectionInfo.name();
		// Set.add returns false on the second and later establishments, which marks the name as
		// established again.
		if (this.connections.containsKey(name) && !this.establishedBefore.add(name)) {
			this.establishedAgain.add(name);
		}
		return Mono.empty();
	}

	@Override
	public Mono<Void> changesMayBeMissed(McpModernConnectionInfo connectionInfo) {
		String name = connectionInfo.name();
		// Runs the relisting only once per re-establishment, and not at all after a first
		// establishment or for unknown connections.
		if (!this.establishedAgain.remove(name)) {
			return Mono.empty();
		}
		// Each listing goes on alone, so a failure listing tools still lets the others run.
		return Flux.just(toolsChanged(name), promptsChanged(name), resourcesChanged(name))
			.concatMap(listing -> listing.onErrorResume(ex -> {
				logger.warn("The list-changed methods for the MCP connection '" + name
						+ "' could not be called after its listen stream was established again", ex);
				return Mono.empty();
			}))
			.then();
	}

	private Mono<Void> toolsChanged(String name) {
		// Checked when the Mono is built, so a connection with only prompt handlers lists no
		// tools.
		if (!this.handlers.handlesModernListChanged(name, McpToolListChanged.class)) {
			return Mono.empty();
		}
		// Deferred so the client is looked up only on subscription; tools are read with a single
		// list call, without the paging used for prompts and resources.
		return Mono.defer(() -> client(name).listTools().skipCache().list())
			.flatMap(result -> this.handlers.handleModernToolListChanged(name, result.tools()));
	}

	private Mono<Void> promptsChanged(String name) {
		if (!this.handlers.handlesModernListChanged(name, McpPromptListChanged.class)) {
			return Mono.empty();
		}
		// The first call lists without a cursor; each later call passes the cursor of the previous
		// page.
		return allPages("prompts", cursor -> {
			McpAsyncClient client = client(name);
			return (cursor != null ? client.prompts().cursor(cursor) : client.prompts()).list()
				.map(page -> new Page<>(page.prompts(), page.nextCursor()));
		}).flatMap(prompts -> this.handlers.handleModernPromptListChanged(name, prompts));
	}

	private Mono<Void> resourcesChanged(String name) {
		if (!this.handlers.handlesModernListChanged(name, McpResourceListChanged.class)) {
			return Mono.empty();
		}
		return allPages("resources", cursor -> {
			McpAsyncClient client = client(name);
			return (cursor != null ? client.resources().cursor(cursor) : client.resources()).list()
				.map(page -> new Page<>(page.resources(), page.nextCursor()));
		}).flatMap(resources -> this.handlers.handleModernResourceListChanged(name, resources));
	}

	private McpAsyncClient client(String name) {
		// computeIfAbsent calls applicationClient once per name while the cached entry lasts.
		return this.clients.computeIfAbsent(name, connectionName -> this.connections.get(connectionName).applicationClient());
	}

	/**
	 * Reads the pages in order until a null cursor, failing after
	 * {@link #MAX_LIST_PAGES} pages.
	 */
	private static <T> Mono<List<T>> allPages(String what, Function<@Nullable String, Mono<Page<T>>> lister) {
		// Example: pages with cursors "a", "b" and then null give three pages, whose items are
		// joined in order. A server that never returns a null cursor yields 101 pages, which take
		// lets through so the error is raised.
		return Mono.defer(() -> lister.apply(null))
			.expand(page -> page.nextCursor() != null ? lister.apply(page.nextCursor()) : Mono.empty())
			.take(MAX_LIST_PAGES + 1)
			.collectList()
			.flatMap(pages -> pages.size() > MAX_LIST_PAGES
					? Mono.error(new IllegalStateException(
							"The listing of the " + what + " did not end within " + MAX_LIST_PAGES + " pages"))
					: Mono.just(pages.stream().flatMap(page -> page.items().stream()).toList()));
	}

	/**
	 * One page's items and the cursor of the next page, null on the last.
	 */
	private record Page<T>(List<T> items, @Nullable String nextCursor) {

	}

}
