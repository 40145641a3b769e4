package stubs.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.WebFilter;

import reactor.core.publisher.Mono;
import run.halo.ai.AiAssistantPlugin;
import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.plugin.PluginsRootGetter;

/**
 * Stand-in for the CMS host that loads the AI plug-in: a plain WebFlux app that supplies the host
 * beans the plug-in uses in memory, loads the plug-in's context from its start class, mounts
 * every CustomEndpoint at /apis/{group}/{version}, runs each reconciler on changes of what it
 * watches, and offers extension CRUD routes, /host/posts (posts and their contents, with search
 * document events), /host/settings/{group} (settings change with the config-updated event) and
 * /archives/** (a post page whose head the template head processors fill). Callers are signed in by
 * the header X-Roles (comma-separated role names); without it they are anonymous.
 */
@SpringBootApplication
public class CmsHost {

	public static void main(String[] args) {
		SpringApplication.run(CmsHost.class, args);
	}

	@Bean
	MemorySchemeManager schemeManager() {
		var schemes = new MemorySchemeManager();
		schemes.register(Post.class);
		schemes.register(Category.class);
		schemes.register(Tag.class);
		return schemes;
	}

	@Bean
	MemoryExtensionClient extensionClient(MemorySchemeManager schemes) {
		return new MemoryExtensionClient(schemes);
	}

	@Bean
	MemoryReactiveExtensionClient reactiveExtensionClient(MemoryExtensionClient client) {
		return new MemoryReactiveExtensionClient(client);
	}

	@Bean
	HostServices.FileSettingFetcher settingFetcher(@Value("${host.settings-file}") Path file,
			@Value("${host.settings-initial}") Path initial) throws java.io.IOException {
		// changes go to a working copy; the initial settings stay as they are
		if (!Files.exists(file)) {
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.copy(initial, file);
		}
		return new HostServices.FileSettingFetcher(file);
	}

	@Bean
	HostServices.BeanExtensionGetter extensionGetter(ApplicationContext host) {
		return new HostServices.BeanExtensionGetter(host);
	}

	@Bean
	PluginsRootGetter pluginsRootGetter(@Value("${host.plugins-root}") Path root) {
		return () -> root;
	}

	@Bean
	HostServices.MemoryPostContentService postContentService() {
		return new HostServices.MemoryPostContentService();
	}

	@Bean
	HostServices.PostDocumentsProvider postDocumentsProvider(MemoryExtensionClient client,
			HostServices.MemoryPostContentService contents) {
		return new HostServices.PostDocumentsProvider(client, contents);
	}

	@Bean
	HeadDialect headDialect() {
		return new HeadDialect();
	}

	/** Signs the caller in with the roles of the X-Roles header. */
	@Bean
	WebFilter rolesHeaderFilter() {
		return (exchange, chain) -> {
			String roles = exchange.getRequest().getHeaders().getFirst("X-Roles");
			if (roles == null || roles.isBlank()) {
				return chain.filter(exchange);
			}
			var authorities = Arrays.stream(roles.split(","))
				.map(role -> new SimpleGrantedAuthority("ROLE_" + role.trim()))
				.toList();
			var user = new UsernamePasswordAuthenticationToken("user", null, authorities);
			return chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder.withAuthentication(user));
		};
	}

	final AtomicReference<RouterFunction<ServerResponse>> pluginRoutes = new AtomicReference<>();

	@Bean
	RouterFunction<ServerResponse> hostRouter(HostRoutes routes) {
		return RouterFunctions.route()
			.add(request -> this.pluginRoutes.get() == null ? Mono.empty() : this.pluginRoutes.get().route(request))
			.add(routes.routes())
			.build();
	}

	/** Loads the plug-in once the host is up, mounts its endpoints and starts its reconcilers. */
	@Bean
	ApplicationRunner loadPlugins(ApplicationContext host, MemoryExtensionClient client, HostRoutes routes,
			@Value("${host.plugins-root}") Path root) {
		return args -> {
			Files.createDirectories(root);
			AnnotationConfigApplicationContext plugin = PluginLoader.load(host, "ai-assistant", AiAssistantPlugin.class);
			HostServices.PLUGINS.clear();
			HostServices.PLUGINS.add(plugin);
			RouterFunction<ServerResponse> mounted = null;
			for (CustomEndpoint endpoint : plugin.getBeansOfType(CustomEndpoint.class).values()) {
				var gv = endpoint.groupVersion();
				var nested = RouterFunctions.nest(RequestPredicates.path("/apis/" + gv.group() + "/" + gv.version()),
						endpoint.endpoint());
				mounted = mounted == null ? nested : mounted.and(nested);
			}
			// the extension routes come last: their patterns would also match the endpoints' paths
			this.pluginRoutes.set(mounted == null ? routes.extensionRoutes() : mounted.and(routes.extensionRoutes()));
			for (Reconciler<?> reconciler : plugin.getBeansOfType(Reconciler.class).values()) {
				@SuppressWarnings("unchecked")
				var requests = (Reconciler<Reconciler.Request>) reconciler;
				requests.setupWith(new ControllerBuilder(requests, client)).start();
			}
		};
	}

	static ResponseStatusException notFound(String what) {
		return new ResponseStatusException(HttpStatus.NOT_FOUND, what + " not found");
	}

}
