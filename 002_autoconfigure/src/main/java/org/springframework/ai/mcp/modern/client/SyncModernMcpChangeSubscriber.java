/*
 * Builds one Stream per listening connection at construction and reuses them across start and
 * stop. start creates a single daemon scheduler thread, sets the running flag and opens every
 * stream. Each Stream is the McpSyncSubscriptionListener of its own listen request: a Subscribed
 * event becomes streamEstablished, plus changesMayBeMissed after the first, and other events
 * become changed. Failures and completions schedule a reopen with a delay from reopenDelay, based
 * on the failures in a row, which a Subscribed event resets. stop clears the running flag first,
 * so pending reopens and late callbacks do nothing.
 */
package org.springframework.ai.mcp.modern.client;

import io.modelcontextprotocol.modern.client.McpSyncClient;
import io.modelcontextprotocol.modern.client.McpSyncSubscriptionListener;
import io.modelcontextprotocol.modern.client.SubscriptionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.context.SmartLifecycle;

/**
 * Keeps a listen stream open to the server of each listening connection, from the
 * start of the application to its stop, and passes what it hears to the listeners.
 * A stream that fails or ends is opened again after a delay that doubles from
 * {@link #FIRST_REOPEN_DELAY} up to the maximum.
 */
public final class SyncModernMcpChangeSubscriber implements SmartLifecycle {

	private static final Log logger = LogFactory.getLog(SyncModernMcpChangeSubscriber.class);

	/**
	 * Also the first delay of the async subscriber's backoff.
	 */
	static final Duration FIRST_REOPEN_DELAY = Duration.ofMillis(100);

	private final Duration maxReopenDelay;

	/**
	 * Built once in the constructor, so the set of connections is fixed.
	 */
	private final List<Stream> streams = new ArrayList<>();

	/**
	 * Copy-on-write, so listeners added while streams run are seen by later events.
	 */
	private final List<SyncModernMcpChangeListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Null until start; a new scheduler is made on each start.
	 */
	private @Nullable ScheduledExecutorService scheduler;

	/**
	 * Volatile because stream callbacks and scheduled reopens read it from other threads.
	 */
	private volatile boolean running;

	private SyncModernMcpChangeSubscriber(Builder builder) {
		this.maxReopenDelay = builder.maxReopenDelay;
		builder.connections.forEach(connection -> this.streams.add(new Stream(connection)));
		this.listeners.addAll(builder.listeners);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Names of the connections this subscriber listens to.
	 */
	public List<String> connectionNames() {
		return this.streams.stream().map(stream -> stream.connection.connection().info().name()).toList();
	}

	public void addListener(SyncModernMcpChangeListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public synchronized void start() {
		// Daemon thread, so pending reopens do not keep the JVM alive.
		this.scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "mcp-modern-listen");
			thread.setDaemon(true);
			return thread;
		});
		// Set before opening, because open returns at once while not running.
		this.running = true;
		this.streams.forEach(Stream::open);
	}

	@Override
	public synchronized void stop() {
		this.running = false;
		this.streams.forEach(Stream::close);
		if (this.scheduler != null) {
			// shutdownNow also drops reopens still waiting in the queue.
			this.scheduler.shutdownNow();
		}
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}

	private void notify(Consumer<SyncModernMcpChangeListener> call) {
		for (SyncModernMcpChangeListener listener : this.listeners) {
			try {
				call.accept(listener);
			}
			catch (RuntimeException ex) {
				logger.warn("A listener on MCP changes failed", ex);
			}
		}
	}

	/**
	 * Shared with the async subscriber; tool changes are always listened to, and these flags add
	 * prompts and resources.
	 */
	record ListeningConnection<C>(C connection, boolean prompts, boolean resources) {

	}

	private final class Stream implements McpSyncSubscriptionListener {

		private final ListeningConnection<SyncModernMcpConnection> connection;

		/**
		 * Failures since the last Subscribed event; the reopen delay grows with it.
		 */
		private final AtomicInteger failures = new AtomicInteger();

		/**
		 * Lasts across reopens of this stream, which is how a later Subscribed event is known to
		 * follow a gap.
		 */
		private volatile boolean establishedBefore;

		/**
		 * Handle of the current listen request, used by close; close does not clear it.
		 */
		private volatile McpSyncClient.@Nullable Listening listening;

		Stream(ListeningConnection<SyncModernMcpConnection> connection) {
			this.connection = connection;
		}

		void open() {
			// A reopen scheduled before stop returns here without opening.
			if (!SyncModernMcpChangeSubscriber.this.running) {
				return;
			}
			try {
				McpSyncClient.ListenSpec spec = this.connection.connection().applicationClient().listen().toolsChanged();
				if (this.connection.prompts()) {
					spec = spec.promptsChanged();
				}
				if (this.connection.resources()) {
					spec = spec.resourcesChanged();
				}
				// This Stream receives the events, errors and completion of the new listen
				// request.
				this.listening = spec.open(this);
			}
			catch (RuntimeException ex) {
				// A failure to open takes the same delayed-reopen path as a failed stream.
				onError(ex);
			}
		}

		void close() {
			McpSyncClient.Listening current = this.listening;
			if (current != null) {
				current.close();
			}
		}

		@Override
		public void onEvent(SubscriptionEvent event) {
			McpModernConnectionInfo info = this.connection.connection().info();
			if (event instanceof SubscriptionEvent.Subscribed) {
				// A successful subscription restarts the backoff from the first delay.
				this.failures.set(0);
				SyncModernMcpChangeSubscriber.this.notify(listener -> listener.streamEstablished(info));
				// Read before establishedBefore is set, so the first subscription gives only
				// streamEstablished.
				if (this.establishedBefore) {
					SyncModernMcpChangeSubscriber.this.notify(listener -> listener.changesMayBeMissed(info));
				}
				this.establishedBefore = true;
			}
			else {
				SyncModernMcpChangeSubscriber.this.notify(listener -> listener.changed(info, event));
			}
		}

		@Override
		public void onError(Throwable error) {
			reopenLater(error);
		}

		@Override
		public void onComplete() {
			reopenLater(null);
		}

		private void reopenLater(@Nullable Throwable error) {
			ScheduledExecutorService scheduler = SyncModernMcpChangeSubscriber.this.scheduler;
			// No reopen after stop, or before start has made a scheduler.
			if (!SyncModernMcpChangeSubscriber.this.running || scheduler == null) {
				return;
			}
			// getAndIncrement uses the count before this failure: the first failure waits 100 ms,
			// the second 200 ms, the third 400 ms.
			long delay = reopenDelay(this.failures.getAndIncrement(), SyncModernMcpChangeSubscriber.this.maxReopenDelay)
				.toMillis();
			logger.debug("The listen stream of the MCP connection '" + this.connection.connection().info().name()
					+ "' is opened again in " + delay + " ms", error);
			// The reopen runs on the scheduler thread, not on the thread that reported the
			// failure.
			scheduler.schedule(this::open, delay, TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * The first delay doubled for each failure in a row, capped at the maximum.
	 */
	static Duration reopenDelay(int failures, Duration max) {
		// Capping the shift at 30 keeps 2^n within a long and the product far from overflow.
		// Example with a 30 s maximum: 8 failures give 25.6 s, and 9 give 51.2 s, which the next
		// line cuts to 30 s.
		Duration delay = FIRST_REOPEN_DELAY.multipliedBy(1L << Math.min(failures, 30));
		return delay.compareTo(max) < 0 ? delay : max;
	}

	public static final class Builder {

		/**
		 * Default cap on the reopen delay.
		 */
		private Duration maxReopenDelay = Duration.ofSeconds(30);

		private final List<ListeningConnection<SyncModernMcpConnection>> connections = new ArrayList<>();

		private final List<SyncModernMcpChangeListener> listeners = new ArrayList<>();

		public Builder maxReopenDelay(Duration maxReopenDelay) {
			this.maxReopenDelay = maxReopenDelay;
			return this;
		}

		/**
		 * Listens to the tool list changes of the connection, and to its prompt and
		 * resource list changes if asked.
		 */
		public Builder connection(SyncModernMcpConnection connection, boolean prompts, boolean resources) {
			this.connections.add(new ListeningConnection<>(connection, prompts, resources));
			return this;
		}

		public Builder listener(SyncModernMcpChangeListener listener) {
			this.listeners.add(listener);
			return this;
		}

		public SyncModernMcpChangeSubscriber build() {
			return new SyncModernMcpChangeSubscriber(this);
		}

	}

}
