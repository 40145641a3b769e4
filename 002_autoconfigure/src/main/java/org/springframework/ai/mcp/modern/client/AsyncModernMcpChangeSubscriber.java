/*
 * On start, opens one Reactor subscription per listening connection, which listens for tool
 * changes and, when asked, for prompt and resource changes. Each subscription is kept alive by
 * retrying after a failure or a completion. Each event goes to every listener in order before the
 * next event is taken. A Subscribed event becomes streamEstablished, followed by
 * changesMayBeMissed from the second one on. stop disposes the subscriptions, and listeners can be
 * added at any time.
 */
package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpAsyncClient;
import io.modelcontextprotocol.modern.client.SubscriptionEvent;
import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ai.mcp.modern.client.SyncModernMcpChangeSubscriber.ListeningConnection;
import org.springframework.context.SmartLifecycle;

/**
 * The {@link McpAsyncClient} counterpart of {@link SyncModernMcpChangeSubscriber}: one
 * listen stream per listening connection, reopened with a backoff capped at the
 * maximum delay, whose events go to the listeners one after the other.
 */
public final class AsyncModernMcpChangeSubscriber implements SmartLifecycle {

	private static final Log logger = LogFactory.getLog(AsyncModernMcpChangeSubscriber.class);

	private final Duration maxReopenDelay;

	private final List<ListeningConnection<AsyncModernMcpConnection>> connections;

	/**
	 * Copy-on-write, so listeners added after start are seen by the next notification without
	 * locking.
	 */
	private final List<AsyncModernMcpChangeListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Guarded by the synchronized lifecycle methods.
	 */
	private final List<Disposable> streams = new ArrayList<>();

	private AsyncModernMcpChangeSubscriber(Builder builder) {
		this.maxReopenDelay = builder.maxReopenDelay;
		this.connections = List.copyOf(builder.connections);
		this.listeners.addAll(builder.listeners);
	}

	public static Builder builder() {
		return new Builder();
	}

	public List<String> connectionNames() {
		return this.connections.stream().map(connection -> connection.connection().info().name()).toList();
	}

	public void addListener(AsyncModernMcpChangeListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public synchronized void start() {
		// Subscribing starts each stream at once; the Disposable is kept for stop.
		this.connections.forEach(connection -> this.streams.add(listen(connection)));
	}

	@Override
	public synchronized void stop() {
		this.streams.forEach(Disposable::dispose);
		this.streams.clear();
	}

	@Override
	public synchronized boolean isRunning() {
		// With no connections the list stays empty, so the subscriber reports not running even
		// after start.
		return !this.streams.isEmpty();
	}

	private Disposable listen(ListeningConnection<AsyncModernMcpConnection> listening) {
		McpModernConnectionInfo info = listening.connection().info();
		// Created outside the deferred part, so it survives reopening and tells a first Subscribed
		// event from a later one.
		AtomicBoolean establishedBefore = new AtomicBoolean();
		// Deferred so each retry builds a fresh listen spec from a freshly obtained application
		// client.
		return Flux.defer(() -> {
			McpAsyncClient.ListenSpec spec = listening.connection().applicationClient().listen().toolsChanged();
			if (listening.prompts()) {
				spec = spec.promptsChanged();
			}
			if (listening.resources()) {
				spec = spec.resourcesChanged();
			}
			return spec.events();
		}).concatMap(event -> {
			if (!(event instanceof SubscriptionEvent.Subscribed)) {
				return notifyAll(listener -> listener.changed(info, event)).thenReturn(event);
			}
			Mono<Void> established = notifyAll(listener -> listener.streamEstablished(info));
			// The first Subscribed event only notifies streamEstablished; later ones add
			// changesMayBeMissed after it.
			if (establishedBefore.getAndSet(true)) {
				established = established.then(notifyAll(listener -> listener.changesMayBeMissed(info)));
			}
			return established.thenReturn(event);
		})
			// A stream that ends is opened again, like one that fails.
			.concatWith(Mono.error(() -> new IllegalStateException("The listen stream ended")))
			.retryWhen(Retry.backoff(Long.MAX_VALUE, SyncModernMcpChangeSubscriber.FIRST_REOPEN_DELAY)
				.maxBackoff(this.maxReopenDelay)
				.transientErrors(true)
				.doBeforeRetry(signal -> logger.debug("The listen stream of the MCP connection '" + info.name()
						+ "' is opened again", signal.failure())))
			.subscribe();
	}

	private Mono<Void> notifyAll(Function<AsyncModernMcpChangeListener, Mono<Void>> call) {
		return Flux.fromIterable(this.listeners)
			.concatMap(listener -> Mono.defer(() -> call.apply(listener)).onErrorResume(ex -> {
				logger.warn("A listener on MCP changes failed", ex);
				return Mono.empty();
			}))
			.then();
	}

	public static final class Builder {

		/**
		 * Default cap on the delay between reopen attempts.
		 */
		private Duration maxReopenDelay = Duration.ofSeconds(30);

		private final List<ListeningConnection<AsyncModernMcpConnection>> connections = new ArrayList<>();

		private final List<AsyncModernMcpChangeListener> listeners = new ArrayList<>();

		public Builder maxReopenDelay(Duration maxReopenDelay) {
			this.maxReopenDelay = maxReopenDelay;
			return this;
		}

		public Builder connection(AsyncModernMcpConnection connection, boolean prompts, boolean resources) {
			this.connections.add(new ListeningConnection<>(connection, prompts, resources));
			return this;
		}

		public Builder listener(AsyncModernMcpChangeListener listener) {
			this.listeners.add(listener);
			return this;
		}

		public AsyncModernMcpChangeSubscriber build() {
			return new AsyncModernMcpChangeSubscriber(this);
		}

	}

}
