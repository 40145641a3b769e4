package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.McpSyncClient;
import io.modelcontextprotocol.modern.client.SubscriptionEvent;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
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
import org.springframework.ai.mcp.modern.client.McpModernConnectionInfo;
import org.springframework.ai.mcp.modern.client.SyncModernMcpChangeListener;
import org.springframework.ai.mcp.modern.client.SyncModernMcpConnection;
import org.springframework.util.Assert;

/**
 * A listener on the {@code list...changed} events of a Spring configured modern MCP
 * server connection which calls the list-changed methods of the application. The
 * {@linkplain SyncModernMcpConnection#applicationClient application's client} of the
 * connection calls the listing methods.
 */
final class ModernListChangedHandlers implements SyncModernMcpChangeListener {

	private static final Log logger = LogFactory.getLog(ModernListChangedHandlers.class);

	/**
	 * Caps the pages read per listing, so a server that keeps returning a next cursor ends in an
	 * IllegalStateException instead of an endless loop.
	 */
	private static final int MAX_LIST_PAGES = 100;

	private static final List<Class<? extends Annotation>> LIST_CHANGED_ANNOTATIONS = List
		.of(McpToolListChanged.class, McpPromptListChanged.class, McpResourceListChanged.class);

	private final Map<String, SyncModernMcpConnection> connections;

	private final ClientMcpSyncHandlersRegistry handlers;

	/**
	 * Listing clients of the connections, by the name in the configuration, resolved and
	 * cached the first time they are needed.
	 */
	private final Map<String, McpSyncClient> clients = new ConcurrentHashMap<>();

	/**
	 * Names of the connections whose listen stream has been established before; the
	 * first establishment is the normal opening of the stream, to be followed by no
	 * listing call, and a further one happens only after a reconnection where events may
	 * have been missed.
	 */
	private final Set<String> establishedBefore = ConcurrentHashMap.newKeySet();

	/**
	 * Names of the connections whose listen stream has been established again and whose
	 * lists weren't read since.
	 */
	private final Set<String> establishedAgain = ConcurrentHashMap.newKeySet();

	private ModernListChangedHandlers(Map<String, SyncModernMcpConnection> connections,
			ClientMcpSyncHandlersRegistry handlers) {
		// An immutable copy, so the event threads can read it without locking. The LinkedHashMap
		// order is not kept, and only lookups by name use it.
		this.connections = Map.copyOf(connections);
		this.handlers = handlers;
	}

	/**
	 * Creates a listener for the connections which have a list-changed method the
	 * registry handles.
	 * @param listeningConnections the modern connections subscribing to list changes
	 * @param handlers the handlers of the application
	 * @return the listener, or {@code null} when no listening connection has such a
	 * method
	 */
	static @Nullable ModernListChangedHandlers forConnections(
			Collection<SyncModernMcpConnection> listeningConnections, ClientMcpSyncHandlersRegistry handlers) {
		Map<String, SyncModernMcpConnection> connections = new LinkedHashMap<>();
		for (SyncModernMcpConnection connection : listeningConnections) {
			String name = connection.info().name();
			// A connection is kept if any one of the three kinds has a method. Which kinds are
			// actually listed is checked again on each event.
			boolean hasMethod = LIST_CHANGED_ANNOTATIONS.stream()
				.anyMatch(annotationType -> handlers.handlesModernListChanged(name, annotationType));
			if (hasMethod) {
				connections.put(name, connection);
			}
		}
		// Returns null rather than an empty listener when nothing would ever be called.
		return connections.isEmpty() ? null : new ModernListChangedHandlers(connections, handlers);
	}

	@Override
	public void changed(McpModernConnectionInfo connectionInfo, SubscriptionEvent event) {
		String name = connectionInfo.name();
		if (!this.connections.containsKey(name)) {
			return;
		}
		if (event instanceof SubscriptionEvent.ToolsListChanged) {
			toolsChanged(name);
		}
		else if (event instanceof SubscriptionEvent.PromptsListChanged) {
			promptsChanged(name);
		}
		else if (event instanceof SubscriptionEvent.ResourcesListChanged) {
			resourcesChanged(name);
		}
	}

	@Override
	public void streamEstablished(McpModernConnectionInfo connectionInfo) {
		String name = connectionInfo.name();
		if (!this.connections.containsKey(name)) {
			return;
		}
		// The first establishment is only recorded. Each later one marks the name, and repeated
		// marks before the next relisting collapse into one.
		if (!this.establishedBefore.add(name)) {
			this.establishedAgain.add(name);
		}
	}

	@Override
	public void changesMayBeMissed(McpModernConnectionInfo connectionInfo) {
		String name = connectionInfo.name();
		// Removing the mark means a re-establishment leads to at most one relisting. Names outside
		// the kept connections are never marked, so they return here.
		if (!this.establishedAgain.remove(name)) {
			// Only a stream established again may have missed changes.
			return;
		}
		// The lists may have changed while the stream wasn't open.
		Runnable[] listings = { () -> toolsChanged(name), () -> promptsChanged(name), () -> resourcesChanged(name) };
		// Each listing runs in its own try, so a failure listing tools still lets prompts and
		// resources be listed.
		for (Runnable listing : listings) {
			try {
				listing.run();
			}
			catch (RuntimeException ex) {
				logger.warn("The list-changed methods for the MCP connection '" + name
						+ "' could not be called after its listen stream was established again", ex);
			}
		}
	}

	private void toolsChanged(String name) {
		if (this.handlers.handlesModernListChanged(name, McpToolListChanged.class)) {
			// Tools are read with a single call that skips the client's cache, not page by page
			// through allPages.
			this.handlers.handleModernToolListChanged(name, client(name).listTools().skipCache().list().tools());
		}
	}

	private void promptsChanged(String name) {
		if (this.handlers.handlesModernListChanged(name, McpPromptListChanged.class)) {
			McpSyncClient client = client(name);
			this.handlers.handleModernPromptListChanged(name, allPages("prompts", cursor -> {
				// A null cursor requests the first page. Later pages pass the cursor the server
				// returned.
				McpSchema.ListPromptsResult page = (cursor != null ? client.prompts().cursor(cursor)
						: client.prompts()).list();
				return new Page<>(page.prompts(), page.nextCursor());
			}));
		}
	}

	private void resourcesChanged(String name) {
		if (this.handlers.handlesModernListChanged(name, McpResourceListChanged.class)) {
			McpSyncClient client = client(name);
			this.handlers.handleModernResourceListChanged(name, allPages("resources", cursor -> {
				McpSchema.ListResourcesResult page = (cursor != null ? client.resources().cursor(cursor)
						: client.resources()).list();
				return new Page<>(page.resources(), page.nextCursor());
			}));
		}
	}

	private McpSyncClient client(String name) {
		// The application client is fetched once per name and reused. The assertion holds because
		// callers only pass kept names.
		return this.clients.computeIfAbsent(name, connectionName -> {
			SyncModernMcpConnection connection = this.connections.get(connectionName);
			Assert.state(connection != null, () -> "No modern MCP connection named '" + connectionName + "'");
			return connection.applicationClient();
		});
	}

	/**
	 * Concatenates the pages in order until a null cursor. For example, pages of 50, 50 and 20
	 * items with cursors "a", "b" and null give 120 items from three calls. Items gathered before
	 * the cap is hit are dropped with the exception.
	 */
	private static <T> List<T> allPages(String what, Function<@Nullable String, Page<T>> lister) {
		List<T> all = new ArrayList<>();
		@Nullable String cursor = null;
		for (int pages = 0; pages < MAX_LIST_PAGES; pages++) {
			Page<T> page = lister.apply(cursor);
			all.addAll(page.items());
			cursor = page.nextCursor();
			if (cursor == null) {
				return all;
			}
		}
		throw new IllegalStateException(
				"The listing of the " + what + " did not end within " + MAX_LIST_PAGES + " pages");
	}

	private record Page<T>(List<T> items, @Nullable String nextCursor) {

	}

}
