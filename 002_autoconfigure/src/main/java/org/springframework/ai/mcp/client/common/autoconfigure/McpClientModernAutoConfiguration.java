/*
 * Turns the streamable HTTP connection properties that select the MODERN protocol into Spring
 * beans. First comes a list of named transports. Then, for the SYNC or ASYNC client type, come a
 * list of connections built over those transports, a change subscriber for the connections that
 * listen, and a startup registrar that attaches the annotated list-changed handlers to that
 * subscriber. Each stage reads the previous stage's list through an ObjectProvider and looks up
 * its connection parameters again by name, so the connection name is the key that ties the stages
 * together. Client building applies the registry's annotated elicitation and progress handlers and
 * then every client customizer. It also logs a warning for each annotated method the MODERN
 * protocol will not call. The SYNC branch is active when the type property is missing, and the
 * ASYNC branch only when the property is ASYNC.
 */
package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.McpAsyncClient;
import io.modelcontextprotocol.modern.client.McpClient;
import io.modelcontextprotocol.modern.client.McpSyncClient;
import io.modelcontextprotocol.modern.client.transport.HttpClientMcpTransport;
import io.modelcontextprotocol.modern.client.transport.McpHttpAuthorizationErrorHandler;
import io.modelcontextprotocol.modern.client.transport.McpHttpRequestCustomizer;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.annotation.McpElicitation;
import org.springframework.ai.mcp.annotation.McpLogging;
import org.springframework.ai.mcp.annotation.McpProgress;
import org.springframework.ai.mcp.annotation.McpPromptListChanged;
import org.springframework.ai.mcp.annotation.McpResourceListChanged;
import org.springframework.ai.mcp.annotation.McpSampling;
import org.springframework.ai.mcp.annotation.McpToolListChanged;
import org.springframework.ai.mcp.client.common.autoconfigure.properties.McpClientCommonProperties;
import org.springframework.ai.mcp.client.common.autoconfigure.properties.McpClientModernProperties;
import org.springframework.ai.mcp.client.common.autoconfigure.properties.McpStreamableHttpClientProperties;
import org.springframework.ai.mcp.customizer.McpClientCustomizer;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpChangeListener;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpChangeSubscriber;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpClientScope;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpConnection;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpToolCallCustomizer;
import org.springframework.ai.mcp.modern.client.AsyncModernMcpTransportContextProvider;
import org.springframework.ai.mcp.modern.client.McpModernConnectionInfo;
import org.springframework.ai.mcp.modern.client.SyncModernMcpChangeListener;
import org.springframework.ai.mcp.modern.client.SyncModernMcpChangeSubscriber;
import org.springframework.ai.mcp.modern.client.SyncModernMcpClientScope;
import org.springframework.ai.mcp.modern.client.SyncModernMcpConnection;
import org.springframework.ai.mcp.modern.client.SyncModernMcpToolCallCustomizer;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.StringUtils;

import tools.jackson.databind.json.JsonMapper;

/**
 * Auto-configuration for the MODERN MCP client.
 *
 * <p>Builds the Streamable HTTP transports of the connections that use the MODERN
 * protocol and, for the configured client type, their connections, their change
 * subscriber and the registration of the annotated list-changed handlers.
 *
 * <p>The MODERN protocol has neither sampling nor logging, so {@code @McpSampling}
 * and {@code @McpLogging} methods are not called. List changes are only heard on
 * connections that set {@code listen=true}. Annotated elicitation and progress
 * methods are applied to the clients of their connection.
 *
 * @see McpStreamableHttpClientProperties.ConnectionParameters
 */
@AutoConfiguration
@ConditionalOnClass(McpClient.class)
@EnableConfigurationProperties({ McpClientCommonProperties.class, McpClientModernProperties.class,
		McpStreamableHttpClientProperties.class })
@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "enabled", havingValue = "true",
		matchIfMissing = true)
public class McpClientModernAutoConfiguration {

	// Shared by every static helper here. Misconfiguration is reported through it as warnings,
	// except a missing url or a missing CUSTOM scope bean, which throw instead.
	private static final Log logger = LogFactory.getLog(McpClientModernAutoConfiguration.class);

	/**
	 * Default MCP endpoint of the streamable HTTP transport, appended to the url of
	 * connections that set no endpoint.
	 */
	private static final String DEFAULT_ENDPOINT = "/mcp";

	/**
	 * Lower bound for the reopen delay of the list-change listen streams.
	 */
	private static final Duration MIN_LISTEN_REOPEN_DELAY = Duration.ofSeconds(1);

	/**
	 * Handler annotations the MODERN protocol cannot serve: it has neither sampling
	 * nor logging.
	 */
	private static final List<Class<? extends Annotation>> UNSUPPORTED_HANDLER_ANNOTATIONS = List
		.of(McpSampling.class, McpLogging.class);

	/**
	 * List-changed handler annotations, served only for connections that set
	 * {@code listen=true}.
	 */
	private static final List<Class<? extends Annotation>> LIST_CHANGED_HANDLER_ANNOTATIONS = List
		.of(McpToolListChanged.class, McpPromptListChanged.class, McpResourceListChanged.class);

	/**
	 * The annotated handler methods the sync MODERN clients call.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "SYNC",
			matchIfMissing = true)
	public ClientMcpSyncHandlersRegistry modernClientMcpSyncHandlersRegistry(ListableBeanFactory beanFactory) {
		// Built from the bean factory. Because of @ConditionalOnMissingBean, an
		// application-defined registry of this type replaces it, and the sync connection,
		// subscriber and registrar beans read whichever registry exists.
		return new ClientMcpSyncHandlersRegistry(beanFactory);
	}

	/**
	 * The annotated handler methods the async MODERN clients call.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "ASYNC")
	public ClientMcpAsyncHandlersRegistry modernClientMcpAsyncHandlersRegistry(ListableBeanFactory beanFactory) {
		// A user-defined async registry suppresses this one through @ConditionalOnMissingBean.
		// Without any registry, the async beans below apply no annotated handlers and log no
		// handler warnings.
		return new ClientMcpAsyncHandlersRegistry(beanFactory);
	}

	// Builds one HttpClientMcpTransport for each configured connection whose parameters select the
	// MODERN protocol, named after its property key. Connections on other protocols are skipped,
	// so an application with none still gets this bean, as an empty list. It carries no
	// client-type condition, and both the sync and the async connection beans read it.
	@Bean
	public List<NamedModernClientMcpTransport> modernStreamableHttpTransports(
			McpStreamableHttpClientProperties streamableProperties, ObjectProvider<JsonMapper> jsonMapperProvider,
			ObjectProvider<McpHttpRequestCustomizer> requestCustomizers,
			ObjectProvider<McpHttpAuthorizationErrorHandler> authorizationErrorHandler,
			ObjectProvider<McpClientCustomizer<HttpClientMcpTransport.Builder>> transportCustomizers) {

		// Falls back to the shared Jackson JsonMapper when the context defines none. Each
		// transport wraps the same mapper in its own JacksonMcpJsonMapper.
		JsonMapper jsonMapper = jsonMapperProvider.getIfAvailable(JsonMapper::shared);

		List<NamedModernClientMcpTransport> transports = new ArrayList<>();
		// Iterates the map of connection properties, so transports are created in that map's
		// iteration order.
		for (Map.Entry<String, McpStreamableHttpClientProperties.ConnectionParameters> connection : streamableProperties
			.getConnections()
			.entrySet()) {
			if (!connection.getValue().isModern()) {
				continue; // Only MODERN connections are built here.
			}
			String name = connection.getKey();
			// endpointUri throws for a connection without a url, which fails creation of this
			// bean.
			HttpClientMcpTransport.Builder transportBuilder = HttpClientMcpTransport
				.builder(endpointUri(name, connection.getValue()))
				.jsonMapper(new JacksonMcpJsonMapper(jsonMapper));

			// orderedStream sorts the request customizer beans by Ordered and @Order, so they are
			// registered on the builder in that order.
			requestCustomizers.orderedStream().forEach(transportBuilder::requestCustomizer);
			// At most one authorization error handler is set. ifAvailable does nothing when none
			// is defined, and it fails when several qualify and none is primary.
			authorizationErrorHandler.ifAvailable(transportBuilder::authorizationErrorHandler);
			// Transport customizers run after the request customizers and the error handler are
			// set, and they receive the connection name, so one customizer can treat connections
			// differently.
			transportCustomizers.orderedStream().forEach(customizer -> customizer.customize(name, transportBuilder));

			transports.add(new NamedModernClientMcpTransport(name, transportBuilder.build()));
		}

		return transports;
	}

	/**
	 * Builds one MODERN sync connection per transport — a client per request, a
	 * single shared client for a connection that sets {@code client-scope=SHARED},
	 * or clients selected by the {@link SyncModernMcpClientScope} bean for
	 * {@code client-scope=CUSTOM}.
	 */
	@Bean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "SYNC",
			matchIfMissing = true)
	public List<SyncModernMcpConnection> modernMcpSyncConnections(
			ObjectProvider<List<NamedModernClientMcpTransport>> transportsProvider,
			McpStreamableHttpClientProperties streamableProperties, McpClientCommonProperties commonProperties,
			McpClientModernProperties modernProperties,
			ObjectProvider<McpClientCustomizer<McpClient.SyncBuilder>> clientCustomizers,
			ObjectProvider<ClientMcpSyncHandlersRegistry> handlersRegistry,
			ObjectProvider<SyncModernMcpClientScope> clientScopeProvider) {

		// Null when no sync registry bean exists. In that case no handler warnings are logged and
		// buildClient applies no annotated handlers.
		ClientMcpSyncHandlersRegistry handlers = handlersRegistry.getIfAvailable();
		// One client identity, taken from the common name and version, is shared by every client
		// built for every connection in this method.
		McpSchema.Implementation clientInfo = McpSchema.Implementation.builder(commonProperties.getName(), // @formatter:off
				commonProperties.getVersion()).build(); // @formatter:on
		// Collected once into a list, so every client built later, including each per-request
		// client, reuses the same ordered customizers without querying the provider again.
		List<McpClientCustomizer<McpClient.SyncBuilder>> customizers = clientCustomizers.orderedStream().toList();

		List<SyncModernMcpConnection> connections = new ArrayList<>();
		// The provider streams every bean of type List<NamedModernClientMcpTransport>, not only
		// the one above, and flattens them. A transport contributed by another list bean therefore
		// also gets a connection.
		for (NamedModernClientMcpTransport namedTransport : transportsProvider.stream().flatMap(List::stream).toList()) {
			McpModernConnectionInfo connectionInfo = new McpModernConnectionInfo(namedTransport.name(), clientInfo);
			// Null for a transport whose name has no entry in the connection properties. Such a
			// transport counts as not listening and falls through to the per-request branch.
			McpStreamableHttpClientProperties.ConnectionParameters parameters = streamableProperties.getConnections()
				.get(namedTransport.name());

			if (handlers != null) {
				warnAboutUnsupportedHandlers(namedTransport.name(), handlers,
						parameters != null && parameters.isListening());
			}

			// The supplier builds a new client on each get(). Which branch below calls it, and
			// when, decides how many clients the connection ends up with.
			Supplier<McpSyncClient> clientFactory = () -> buildClient(namedTransport, clientInfo, commonProperties,
					modernProperties, handlers, customizers);
			// SHARED calls the factory right here, once, so its client is built while this bean is
			// being created rather than at the first request.
			if (parameters != null && parameters.isSharedClient()) {
				connections.add(SyncModernMcpConnection.shared(connectionInfo, clientFactory.get()));
			}
			else if (parameters != null && parameters.isCustomClientScope()) {
				// The scope bean is looked up only when a connection asks for CUSTOM. Defining
				// none is therefore fine as long as no connection sets CUSTOM.
				SyncModernMcpClientScope clientScope = clientScopeProvider.getIfAvailable();
				if (clientScope == null) {
					throw new IllegalStateException("The MCP connection '" + namedTransport.name()
							+ "' sets client-scope=CUSTOM, but no SyncModernMcpClientScope bean "
							+ "is defined to select its clients.");
				}
				connections.add(SyncModernMcpConnection.scoped(connectionInfo, clientFactory, clientScope));
			}
			else {
				// Reached whenever neither SHARED nor CUSTOM applies, including when the
				// parameters entry is null. The factory is passed on without being called here.
				connections.add(SyncModernMcpConnection.perRequest(connectionInfo, clientFactory));
			}
		}
		return connections;
	}

	/**
	 * The {@link McpAsyncClient} counterpart of {@link #modernMcpSyncConnections},
	 * active for the ASYNC client type. An
	 * {@link AsyncModernMcpTransportContextProvider} bean, if present, supplies the
	 * transport context of every connection.
	 */
	@Bean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "ASYNC")
	public List<AsyncModernMcpConnection> modernMcpAsyncConnections(
			ObjectProvider<List<NamedModernClientMcpTransport>> transportsProvider,
			McpStreamableHttpClientProperties streamableProperties, McpClientCommonProperties commonProperties,
			McpClientModernProperties modernProperties,
			ObjectProvider<McpClientCustomizer<McpClient.AsyncBuilder>> clientCustomizers,
			ObjectProvider<AsyncModernMcpClientScope> clientScopeProvider,
			ObjectProvider<AsyncModernMcpTransportContextProvider> transportContextProvider,
			ObjectProvider<ClientMcpAsyncHandlersRegistry> handlersRegistry) {

		// Follows the same null rule as the sync bean: without an async registry, no handlers are
		// applied and no warnings are logged.
		ClientMcpAsyncHandlersRegistry handlers = handlersRegistry.getIfAvailable();
		McpSchema.Implementation clientInfo = McpSchema.Implementation.builder(commonProperties.getName(), // @formatter:off
				commonProperties.getVersion()).build(); // @formatter:on
		List<McpClientCustomizer<McpClient.AsyncBuilder>> customizers = clientCustomizers.orderedStream().toList();
		// Looked up once. A single provider, when present, wraps every connection at the end of
		// the loop.
		AsyncModernMcpTransportContextProvider callerProvider = transportContextProvider.getIfAvailable();

		List<AsyncModernMcpConnection> connections = new ArrayList<>();
		for (NamedModernClientMcpTransport namedTransport : transportsProvider.stream().flatMap(List::stream).toList()) {
			McpModernConnectionInfo connectionInfo = new McpModernConnectionInfo(namedTransport.name(), clientInfo);
			McpStreamableHttpClientProperties.ConnectionParameters parameters = streamableProperties.getConnections()
				.get(namedTransport.name());

			if (handlers != null) {
				warnAboutUnsupportedAsyncHandlers(namedTransport.name(), handlers,
						parameters != null && parameters.isListening());
			}

			Supplier<McpAsyncClient> clientFactory = () -> buildAsyncClient(namedTransport, clientInfo,
					commonProperties, modernProperties, handlers, customizers);
			AsyncModernMcpConnection connection;
			if (parameters != null && parameters.isSharedClient()) {
				// This only warns. The shared client is still built, and the provider is still
				// applied to it like to any other connection.
				if (callerProvider != null) {
					logger.warn("The MCP connection '" + namedTransport.name() + "' sets client-scope=SHARED, "
							+ "and an AsyncModernMcpTransportContextProvider bean supplies the caller "
							+ "of each request. A shared client keeps a private tool listing for all its "
							+ "requests, whoever the caller is. Use client-scope=PER_REQUEST or CUSTOM "
							+ "if the server answers callers differently.");
				}
				// Built eagerly here, as in the sync bean, so a SHARED connection creates exactly
				// one async client.
				connection = AsyncModernMcpConnection.shared(connectionInfo, clientFactory.get());
			}
			else if (parameters != null && parameters.isCustomClientScope()) {
				// As in the sync bean, the scope bean is required only by connections that set
				// CUSTOM.
				AsyncModernMcpClientScope clientScope = clientScopeProvider.getIfAvailable();
				if (clientScope == null) {
					throw new IllegalStateException("The MCP connection '" + namedTransport.name()
							+ "' sets client-scope=CUSTOM, but no AsyncModernMcpClientScope bean "
							+ "is defined to select its clients.");
				}
				connection = AsyncModernMcpConnection.scoped(connectionInfo, clientFactory, clientScope);
			}
			else {
				connection = AsyncModernMcpConnection.perRequest(connectionInfo, clientFactory);
			}
			// The caller provider applies to every connection, whatever its client scope.
			connections.add(callerProvider != null ? connection.withTransportContext(callerProvider) : connection);
		}
		return connections;
	}

	/**
	 * Subscribes the {@link SyncModernMcpChangeListener} beans, in order, to the list
	 * changes of every connection that sets {@code listen=true}.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "SYNC",
			matchIfMissing = true)
	public SyncModernMcpChangeSubscriber modernMcpChangeSubscriber(
			ObjectProvider<List<SyncModernMcpConnection>> connectionsProvider,
			McpStreamableHttpClientProperties streamableProperties, McpClientModernProperties modernProperties,
			ObjectProvider<SyncModernMcpChangeListener> changeListeners,
			ObjectProvider<ClientMcpSyncHandlersRegistry> handlersRegistry) {

		ClientMcpSyncHandlersRegistry handlers = handlersRegistry.getIfAvailable();
		Duration coolDown = modernProperties.getUnreachableCoolDown();
		// The unreachable cool-down is used as the maximum reopen delay, but never below one
		// second. For example, a 500 ms cool-down gives 1 s, and a 30 s cool-down gives 30 s.
		SyncModernMcpChangeSubscriber.Builder subscriber = SyncModernMcpChangeSubscriber.builder()
			.maxReopenDelay(coolDown.compareTo(MIN_LISTEN_REOPEN_DELAY) < 0 ? MIN_LISTEN_REOPEN_DELAY : coolDown);
		// Reads the sync connections beans, so only MODERN connections reach the subscriber. Each
		// one is registered only when its properties set listen=true, looked up again by name.
		connectionsProvider.stream().flatMap(List::stream).forEach(connection -> {
			String name = connection.info().name();
			McpStreamableHttpClientProperties.ConnectionParameters parameters = streamableProperties.getConnections()
				.get(name);
			if (parameters != null && parameters.isListening()) {
				// The two flags say whether the registry has usable prompt or resource
				// list-changed handlers for this connection. Both are false without a registry,
				// and tool list changes get no flag here.
				subscriber.connection(connection,
						handlers != null && handlers.handlesModernListChanged(name, McpPromptListChanged.class),
						handlers != null && handlers.handlesModernListChanged(name, McpResourceListChanged.class));
			}
		});
		// Runs over all configured connections, including the non-MODERN ones the transport bean
		// skipped, to report listen=true set on them.
		warnAboutListeningLegacyConnections(streamableProperties);
		// Listener beans are added after the connections, in @Order sequence, and only then is the
		// subscriber built.
		changeListeners.orderedStream().forEach(subscriber::listener);
		return subscriber.build();
	}

	/**
	 * The asynchronous counterpart of {@link #modernMcpChangeSubscriber}, active for
	 * the ASYNC client type.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "ASYNC")
	public AsyncModernMcpChangeSubscriber modernMcpAsyncChangeSubscriber(
			ObjectProvider<List<AsyncModernMcpConnection>> connectionsProvider,
			McpStreamableHttpClientProperties streamableProperties, McpClientModernProperties modernProperties,
			ObjectProvider<AsyncModernMcpChangeListener> changeListeners,
			ObjectProvider<ClientMcpAsyncHandlersRegistry> handlersRegistry) {

		ClientMcpAsyncHandlersRegistry handlers = handlersRegistry.getIfAvailable();
		Duration coolDown = modernProperties.getUnreachableCoolDown();
		// Applies the same one-second floor on the reopen delay as the sync subscriber.
		AsyncModernMcpChangeSubscriber.Builder subscriber = AsyncModernMcpChangeSubscriber.builder()
			.maxReopenDelay(coolDown.compareTo(MIN_LISTEN_REOPEN_DELAY) < 0 ? MIN_LISTEN_REOPEN_DELAY : coolDown);
		// Registers only the listening async connections, with the same prompt and resource flags
		// as the sync subscriber.
		connectionsProvider.stream().flatMap(List::stream).forEach(connection -> {
			String name = connection.info().name();
			McpStreamableHttpClientProperties.ConnectionParameters parameters = streamableProperties.getConnections()
				.get(name);
			if (parameters != null && parameters.isListening()) {
				subscriber.connection(connection,
						handlers != null && handlers.handlesModernListChanged(name, McpPromptListChanged.class),
						handlers != null && handlers.handlesModernListChanged(name, McpResourceListChanged.class));
			}
		});
		warnAboutListeningLegacyConnections(streamableProperties);
		changeListeners.orderedStream().forEach(subscriber::listener);
		return subscriber.build();
	}

	// Logs one warning for each configured connection that sets listen=true without the MODERN
	// protocol. Both subscriber beans call it, but their client-type conditions exclude each
	// other, so the warnings appear at most once per context.
	private static void warnAboutListeningLegacyConnections(McpStreamableHttpClientProperties streamableProperties) {
		streamableProperties.getConnections().forEach((name, parameters) -> {
			if (parameters.isListening() && !parameters.isModern()) {
				logger.warn("The MCP connection '" + name + "' sets listen=true but does not use the MODERN protocol;"
						+ " no listen stream is opened for it.");
			}
		});
	}

	/**
	 * Registers the annotated list-changed handlers with the MODERN change subscriber
	 * at startup, for the connections the subscriber listens to.
	 */
	@Bean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "SYNC",
			matchIfMissing = true)
	@Lazy(false)
	SmartInitializingSingleton modernListChangedHandlersRegistrar(
			ObjectProvider<SyncModernMcpChangeSubscriber> changeSubscriber,
			ObjectProvider<List<SyncModernMcpConnection>> connectionsProvider,
			ObjectProvider<ClientMcpSyncHandlersRegistry> handlersRegistry) {
		// The callback runs after all singletons are created, so the subscriber, the connections
		// and the registry are complete by then. @Lazy(false) keeps the registrar eager under lazy
		// initialization, without which its callback would not be invoked.
		return () -> {
			SyncModernMcpChangeSubscriber subscriber = changeSubscriber.getIfAvailable();
			ClientMcpSyncHandlersRegistry handlers = handlersRegistry.getIfAvailable();
			// Without a subscriber or a registry there is nothing to attach, so the callback does
			// nothing.
			if (subscriber == null || handlers == null) {
				return;
			}
			// Restricting the handlers to the names the subscriber listens to keeps them off
			// connections that never receive list changes. This also holds for a user-defined
			// subscriber with its own set of connections.
			List<String> listening = subscriber.connectionNames();
			ModernListChangedHandlers listChangedHandlers = ModernListChangedHandlers.forConnections(
					connectionsProvider.stream()
						.flatMap(List::stream)
						.filter(connection -> listening.contains(connection.info().name()))
						.toList(),
					handlers);
			// forConnections may return null, in which case no listener is added.
			if (listChangedHandlers != null) {
				subscriber.addListener(listChangedHandlers);
			}
		};
	}

	/**
	 * The async counterpart of {@link #modernListChangedHandlersRegistrar}.
	 */
	@Bean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.client", name = "type", havingValue = "ASYNC")
	@Lazy(false)
	SmartInitializingSingleton modernAsyncListChangedHandlersRegistrar(
			ObjectProvider<AsyncModernMcpChangeSubscriber> changeSubscriber,
			ObjectProvider<List<AsyncModernMcpConnection>> connectionsProvider,
			ObjectProvider<ClientMcpAsyncHandlersRegistry> handlersRegistry) {
		// Same steps as the sync registrar, using the async subscriber, connections and registry.
		return () -> {
			AsyncModernMcpChangeSubscriber subscriber = changeSubscriber.getIfAvailable();
			ClientMcpAsyncHandlersRegistry handlers = handlersRegistry.getIfAvailable();
			if (subscriber == null || handlers == null) {
				return;
			}
			List<String> listening = subscriber.connectionNames();
			AsyncModernListChangedHandlers listChangedHandlers = AsyncModernListChangedHandlers.forConnections(
					connectionsProvider.stream()
						.flatMap(List::stream)
						.filter(connection -> listening.contains(connection.info().name()))
						.toList(),
					handlers);
			if (listChangedHandlers != null) {
				subscriber.addListener(listChangedHandlers);
			}
		};
	}

	// Builds one sync client on the connection's transport. It sets client info and the round
	// timeout from the common properties, the call timeout only when one is configured, then the
	// annotated handlers, and finally the customizers with the connection name. It runs once for
	// every client a connection creates.
	private static McpSyncClient buildClient(NamedModernClientMcpTransport namedTransport,
			McpSchema.Implementation clientInfo, McpClientCommonProperties commonProperties,
			McpClientModernProperties modernProperties, @Nullable ClientMcpSyncHandlersRegistry handlers,
			List<McpClientCustomizer<McpClient.SyncBuilder>> clientCustomizers) {
		McpClient.SyncBuilder clientBuilder = McpClient.sync(namedTransport.transport())
			.clientInfo(clientInfo)
			.roundTimeout(commonProperties.getRequestTimeout());
		// A null call timeout leaves the builder's own default in place.
		if (modernProperties.getCallTimeout() != null) {
			clientBuilder.callTimeout(modernProperties.getCallTimeout());
		}
		if (handlers != null) {
			applyAnnotatedHandlers(namedTransport.name(), clientBuilder, handlers);
		}
		// Customizers run after the annotated handlers, so they see a builder that already has
		// those handlers set.
		clientCustomizers.forEach(customizer -> customizer.customize(namedTransport.name(), clientBuilder));
		return clientBuilder.build();
	}

	// Async counterpart of buildClient, with the same order of steps. The handler wiring is
	// written inline because applyAnnotatedHandlers only takes a sync builder.
	private static McpAsyncClient buildAsyncClient(NamedModernClientMcpTransport namedTransport,
			McpSchema.Implementation clientInfo, McpClientCommonProperties commonProperties,
			McpClientModernProperties modernProperties, @Nullable ClientMcpAsyncHandlersRegistry handlers,
			List<McpClientCustomizer<McpClient.AsyncBuilder>> clientCustomizers) {
		McpClient.AsyncBuilder clientBuilder = McpClient.async(namedTransport.transport())
			.clientInfo(clientInfo)
			.roundTimeout(commonProperties.getRequestTimeout());
		if (modernProperties.getCallTimeout() != null) {
			clientBuilder.callTimeout(modernProperties.getCallTimeout());
		}
		// Each handler is wired only when the registry reports a MODERN-compatible async method
		// for this connection. Otherwise the matching builder setter is never called.
		if (handlers != null) {
			String connectionName = namedTransport.name();
			if (handlers.handlesModernFormElicitation(connectionName)) {
				clientBuilder
					.formElicitation(request -> handlers.handleModernElicitation(connectionName, request));
			}
			if (handlers.handlesModernUrlElicitation(connectionName)) {
				clientBuilder
					.urlElicitation(request -> handlers.handleModernElicitation(connectionName, request));
			}
			if (handlers.handlesModernProgress(connectionName)) {
				clientBuilder.progress(progress -> handlers.handleModernProgress(connectionName, progress));
			}
		}
		// As in the sync builder, customizers see the handlers already set and get the connection
		// name.
		clientCustomizers.forEach(customizer -> customizer.customize(namedTransport.name(), clientBuilder));
		return clientBuilder.build();
	}

	/**
	 * Passes the elicitation and progress requests of a tool call to the annotated
	 * async handlers of its connection, together with the tool context of the call.
	 */
	static AsyncModernMcpToolCallCustomizer annotatedHandlersToolCallCustomizer(
			ClientMcpAsyncHandlersRegistry handlers) {
		// Builds a customizer that is applied per tool call. It checks the same three capabilities
		// as client building, looked up by the name of the call's connection.
		return (connectionInfo, toolSpec, toolContext) -> {
			String connectionName = connectionInfo.name();
			// Each ToolSpec setter's result is reassigned, so the returned spec carries every
			// handler that was added. When none applies, the incoming spec is returned unchanged.
			McpAsyncClient.ToolSpec callSpec = toolSpec;
			if (handlers.handlesModernFormElicitation(connectionName)) {
				callSpec = callSpec
					.formElicitation(request -> handlers.handleModernElicitation(connectionName, request, toolContext));
			}
			if (handlers.handlesModernUrlElicitation(connectionName)) {
				callSpec = callSpec
					.urlElicitation(request -> handlers.handleModernElicitation(connectionName, request, toolContext));
			}
			if (handlers.handlesModernProgress(connectionName)) {
				callSpec = callSpec
					.progress(progress -> handlers.handleModernProgress(connectionName, progress, toolContext));
			}
			return callSpec;
		};
	}

	/**
	 * Like {@link #warnAboutUnsupportedHandlers} for the async client, whose
	 * list-changed, elicitation and progress methods must return {@code Mono}s.
	 */
	private static void warnAboutUnsupportedAsyncHandlers(String connectionName,
			ClientMcpAsyncHandlersRegistry handlers, boolean listening) {
		// Sampling and logging methods are reported for every connection, whatever its listen
		// setting.
		for (Class<? extends Annotation> annotationType : UNSUPPORTED_HANDLER_ANNOTATIONS) {
			if (handlers.hasHandlers(connectionName, annotationType)) {
				logger.warn("The @" + annotationType.getSimpleName() + " methods for the MCP connection '"
						+ connectionName + "' are not called: the connection uses the MODERN protocol, "
						+ "which has neither sampling nor logging.");
			}
		}
		// For each list-changed annotation that has methods, at most one warning is logged: one
		// for a connection that does not listen, or else one for a listening connection without a
		// usable Mono<Void> method.
		for (Class<? extends Annotation> annotationType : LIST_CHANGED_HANDLER_ANNOTATIONS) {
			if (!handlers.hasHandlers(connectionName, annotationType)) {
				continue;
			}
			if (!listening) {
				logger.warn("The @" + annotationType.getSimpleName() + " methods for the MCP connection '"
						+ connectionName + "' are not called: the connection uses the MODERN protocol"
						+ " and does not set listen=true, so it does not hear about the changes"
						+ " of its server.");
			}
			else if (!handlers.handlesModernListChanged(connectionName, annotationType)) {
				logger.warn("The @" + annotationType.getSimpleName() + " methods for the MCP connection '"
						+ connectionName + "' are not called: the connection uses the MODERN protocol"
						+ " with the ASYNC client type, which needs a method that returns a Mono<Void>.");
			}
		}
		// The elicitation warning fires only when neither a form handler nor a URL handler
		// qualifies, so one usable variant is enough to silence it.
		if (handlers.hasHandlers(connectionName, McpElicitation.class)
				&& !handlers.handlesModernFormElicitation(connectionName)
				&& !handlers.handlesModernUrlElicitation(connectionName)) {
			logger.warn("The @McpElicitation methods for the MCP connection '" + connectionName
					+ "' are not called: the connection uses the MODERN protocol with the ASYNC"
					+ " client type, which needs a method that returns a Mono and takes a form"
					+ " request or the modern ElicitUrlRequest.");
		}
		// A progress method that exists but is not MODERN-compatible is reported here, because
		// buildAsyncClient would skip it without any notice.
		if (handlers.hasHandlers(connectionName, McpProgress.class) && !handlers.handlesModernProgress(connectionName)) {
			logger.warn("The @McpProgress methods for the MCP connection '" + connectionName
					+ "' are not called: the connection uses the MODERN protocol with the ASYNC"
					+ " client type, which needs a method that returns a Mono<Void>.");
		}
	}

	/**
	 * Applies the annotated form-elicitation, URL-elicitation and progress handlers
	 * of a connection to a sync client builder.
	 */
	private static void applyAnnotatedHandlers(String connectionName, McpClient.SyncBuilder clientBuilder,
			ClientMcpSyncHandlersRegistry handlers) {
		// Each setter is guarded, so a connection without a matching method leaves that part of
		// the builder untouched.
		if (handlers.handlesModernFormElicitation(connectionName)) {
			clientBuilder
				.formElicitation(request -> handlers.handleModernElicitation(connectionName, request));
		}
		if (handlers.handlesModernUrlElicitation(connectionName)) {
			clientBuilder
				.urlElicitation(request -> handlers.handleModernElicitation(connectionName, request));
		}
		if (handlers.handlesModernProgress(connectionName)) {
			clientBuilder.progress(progress -> handlers.handleModernProgress(connectionName, progress));
		}
	}

	/**
	 * Passes the elicitation and progress requests of a tool call to the annotated
	 * sync handlers of its connection, together with the tool context of the call.
	 */
	static SyncModernMcpToolCallCustomizer annotatedHandlersToolCallCustomizer(
			ClientMcpSyncHandlersRegistry handlers) {
		// Has the same shape as the async customizer. It returns the incoming spec untouched when
		// no handler applies, and otherwise a spec whose handlers also receive the call's tool
		// context.
		return (connectionInfo, toolSpec, toolContext) -> {
			String connectionName = connectionInfo.name();
			McpSyncClient.ToolSpec callSpec = toolSpec;
			if (handlers.handlesModernFormElicitation(connectionName)) {
				callSpec = callSpec
					.formElicitation(request -> handlers.handleModernElicitation(connectionName, request, toolContext));
			}
			if (handlers.handlesModernUrlElicitation(connectionName)) {
				callSpec = callSpec
					.urlElicitation(request -> handlers.handleModernElicitation(connectionName, request, toolContext));
			}
			if (handlers.handlesModernProgress(connectionName)) {
				callSpec = callSpec
					.progress(progress -> handlers.handleModernProgress(connectionName, progress, toolContext));
			}
			return callSpec;
		};
	}

	// Sync variant of the startup checks, with the same three groups of warnings as
	// warnAboutUnsupportedAsyncHandlers. The messages ask for synchronous void or elicitation
	// methods instead of Monos.
	private static void warnAboutUnsupportedHandlers(String connectionName, ClientMcpSyncHandlersRegistry handlers,
			boolean listening) {
		for (Class<? extends Annotation> annotationType : UNSUPPORTED_HANDLER_ANNOTATIONS) {
			if (handlers.hasHandlers(connectionName, annotationType)) {
				logger.warn("The @" + annotationType.getSimpleName() + " methods for the MCP connection '"
						+ connectionName + "' are not called: the connection uses the MODERN protocol, "
						+ "which has neither sampling nor logging.");
			}
		}
		for (Class<? extends Annotation> annotationType : LIST_CHANGED_HANDLER_ANNOTATIONS) {
			if (!handlers.hasHandlers(connectionName, annotationType)) {
				continue;
			}
			if (!listening) {
				logger.warn("The @" + annotationType.getSimpleName() + " methods for the MCP connection '"
						+ connectionName + "' are not called: the connection uses the MODERN protocol"
						+ " and does not set listen=true, so it does not hear about the changes"
						+ " of its server.");
			}
			else if (!handlers.handlesModernListChanged(connectionName, annotationType)) {
				logger.warn("The @" + annotationType.getSimpleName() + " methods for the MCP connection '"
						+ connectionName + "' are not called: the connection uses the MODERN protocol,"
						+ " which needs a synchronous method that returns void.");
			}
		}
		if (handlers.hasHandlers(connectionName, McpElicitation.class)
				&& !handlers.handlesModernFormElicitation(connectionName)
				&& !handlers.handlesModernUrlElicitation(connectionName)) {
			logger.warn("The @McpElicitation methods for the MCP connection '" + connectionName
					+ "' are not called: the connection uses the MODERN protocol, which needs a"
					+ " synchronous method that takes a form request or the modern ElicitUrlRequest.");
		}
		// Mirrors the async progress check, because applyAnnotatedHandlers skips a progress method
		// that is not compatible without any notice.
		if (handlers.hasHandlers(connectionName, McpProgress.class) && !handlers.handlesModernProgress(connectionName)) {
			logger.warn("The @McpProgress methods for the MCP connection '" + connectionName
					+ "' are not called: the connection uses the MODERN protocol, which needs a"
					+ " synchronous method that returns void.");
		}
	}

	/**
	 * Resolves the POST target of a streamable HTTP connection: the configured url,
	 * completed with the endpoint. A query string on the url is preserved and an
	 * endpoint with a query gets merged into it; a url already ending with the
	 * endpoint gets it appended again, with a warning.
	 */
	static URI endpointUri(String connectionName, McpStreamableHttpClientProperties.ConnectionParameters parameters) {
		String url = parameters.url();
		// hasText rejects a null, empty or whitespace-only url, and the exception names the
		// connection.
		if (!StringUtils.hasText(url)) {
			throw new IllegalStateException("The MCP connection '" + connectionName + "' has no url");
		}
		String endpoint = parameters.endpoint();
		// A blank endpoint means the default /mcp, and a leading slash is added if missing, so
		// "mcp" and "/mcp" give the same URI.
		if (!StringUtils.hasText(endpoint)) {
			endpoint = DEFAULT_ENDPOINT;
		}
		if (!endpoint.startsWith("/")) {
			endpoint = "/" + endpoint;
		}

		// Split the query string (and a stray fragment) off the url, so the endpoint
		// can be inserted before it.
		int pathEnd = url.length();
		for (char delimiter : new char[] { '?', '#' }) {
			int index = url.indexOf(delimiter);
			if (index >= 0 && index < pathEnd) {
				pathEnd = index;
			}
		}
		String base = StringUtils.trimTrailingCharacter(url.substring(0, pathEnd), '/');
		// rest holds the query and fragment, possibly empty, and is placed after the endpoint.
		String rest = url.substring(pathEnd);

		// Merge an endpoint with its own query string into the url's one.
		if (rest.startsWith("?") && endpoint.contains("?")) {
			rest = "&" + rest.substring(1);
		}

		if (base.endsWith(endpoint)) {
			logger.warn("The url of the MCP connection '" + connectionName + "' already ends with the endpoint '"
					+ endpoint + "', which is appended to it: its requests go to "
					+ base + endpoint + ". Remove the endpoint from the url if the server listens at " + base + ".");
		}
		return URI.create(base + endpoint + rest);
	}

}
