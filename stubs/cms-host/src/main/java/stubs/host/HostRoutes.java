/*
 * Maps HTTP paths onto the in-memory scheme manager, extension client, content store,
 * search-document provider and settings file, so every route works on state held in this process.
 * Post writes and deletes also send search add or delete events to each loaded plug-in context.
 */
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Scheme;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

/**
 * The host stand-in's own routes: extension CRUD by scheme, posts with their contents, settings
 * changes and a themed page.
 */
@Component
public class HostRoutes {

	private final MemorySchemeManager schemes;

	private final MemoryExtensionClient client;

	private final HostServices.MemoryPostContentService contents;

	private final HostServices.PostDocumentsProvider documents;

	private final HostServices.FileSettingFetcher settings;

	public HostRoutes(MemorySchemeManager schemes, MemoryExtensionClient client,
			HostServices.MemoryPostContentService contents, HostServices.PostDocumentsProvider documents,
			HostServices.FileSettingFetcher settings) {
		this.schemes = schemes;
		this.client = client;
		this.contents = contents;
		this.documents = documents;
		this.settings = settings;
	}

	RouterFunction<ServerResponse> routes() {
		return RouterFunctions.route()
			.POST("/host/posts", this::putPost)
			.DELETE("/host/posts/{name}", this::deletePost)
			.PUT("/host/settings/{group}", request -> request.bodyToMono(JsonNode.class)
				.doOnNext(value -> this.settings.update(request.pathVariable("group"), value))
				.then(ServerResponse.noContent().build()))
			.GET("/archives/**", request -> ServerResponse.ok()
				.contentType(MediaType.TEXT_HTML)
				.render("page", Map.of("path", request.path())))
			.build();
	}

	/** GET (list or one), POST, PUT and DELETE of the extensions of every registered scheme. */
	RouterFunction<ServerResponse> extensionRoutes() {
		// The list route returns a plain JSON array of every extension of the scheme and reads no
		// paging, label or field query parameters, unlike Halo's list endpoint, which answers with
		// a paged ListResult.
		return RouterFunctions.route()
			.GET("/apis/{group}/{version}/{plural}", request -> scheme(request)
				.flatMap(scheme -> ServerResponse.ok().bodyValue(this.client.list(scheme.type(), null, null))))
			.GET("/apis/{group}/{version}/{plural}/{name}", request -> scheme(request)
				.flatMap(scheme -> Mono.justOrEmpty(this.client.fetch(scheme.type(), request.pathVariable("name"))))
				.switchIfEmpty(Mono.error(() -> CmsHost.notFound(request.pathVariable("name"))))
				.flatMap(e -> ServerResponse.ok().bodyValue(e)))
			.POST("/apis/{group}/{version}/{plural}", request -> write(request, true))
			.PUT("/apis/{group}/{version}/{plural}/{name}", request -> write(request, false))
			.DELETE("/apis/{group}/{version}/{plural}/{name}", request -> scheme(request)
				.flatMap(scheme -> Mono.justOrEmpty(this.client.fetch(scheme.type(), request.pathVariable("name"))))
				.switchIfEmpty(Mono.error(() -> CmsHost.notFound(request.pathVariable("name"))))
				.doOnNext(this.client::delete)
				.flatMap(e -> ServerResponse.ok().bodyValue(e)))
			.build();
	}

	private Mono<Scheme> scheme(ServerRequest request) {
		return Mono.justOrEmpty(this.schemes.schemes()
			.stream()
			.filter(s -> s.groupVersionKind().group().equals(request.pathVariable("group"))
					&& s.groupVersionKind().version().equals(request.pathVariable("version"))
					&& s.plural().equals(request.pathVariable("plural")))
			.findFirst()).switchIfEmpty(Mono.error(() -> CmsHost.notFound(request.pathVariable("plural"))));
	}

	private Mono<ServerResponse> write(ServerRequest request, boolean create) {
		return scheme(request).flatMap(scheme -> request.bodyToMono(JsonNode.class).map(body -> {
			Extension extension = JsonUtils.DEFAULT_JSON_MAPPER.convertValue(body, scheme.type());
			if (create) {
				this.client.create(extension);
			}
			else {
				this.client.update(extension);
			}
			return this.client.fetch(scheme.type(), extension.getMetadata().getName()).map(Extension.class::cast).orElse(extension);
		})).flatMap(e -> ServerResponse.ok().bodyValue(e));
	}

	/** The body of {@code POST /host/posts}: the post and its HTML content. */
	record PostBody(String name, String title, String slug, String html, List<String> categories,
			List<String> tags, boolean publish) {
	}

	/** Creates or updates a post and its release content, then requests its search document. */
	private Mono<ServerResponse> putPost(ServerRequest request) {
		return request.bodyToMono(PostBody.class).map(body -> {
			Post post = this.client.fetch(Post.class, body.name()).orElseGet(Post::new);
			boolean exists = post.getMetadata() != null;
			if (!exists) {
				post.setMetadata(new Metadata());
				post.getMetadata().setName(body.name());
				post.setSpec(new Post.PostSpec());
			}
			var snapshot = body.name() + "-" + System.nanoTime();
			post.getSpec().setTitle(body.title());
			post.getSpec().setSlug(body.slug() != null ? body.slug() : body.name());
			post.getSpec().setCategories(body.categories());
			post.getSpec().setTags(body.tags());
			post.getSpec().setPublish(body.publish());
			post.getSpec().setReleaseSnapshot(snapshot);
			post.getSpec().setOwner("admin");
			post.getSpec().setDeleted(false);
			var status = post.getStatus() != null ? post.getStatus() : new Post.PostStatus();
			status.setPhase(body.publish() ? Post.PostPhase.PUBLISHED.name() : Post.PostPhase.DRAFT.name());
			status.setExcerpt(body.title());
			post.setStatus(status);
			var labels = post.getMetadata().getLabels() != null ? new java.util.HashMap<>(post.getMetadata().getLabels())
					: new java.util.HashMap<String, String>();
			labels.put(Post.PUBLISHED_LABEL, String.valueOf(body.publish()));
			post.getMetadata().setLabels(labels);
			this.contents.put(body.name(), snapshot, body.html());
			if (exists) {
				this.client.update(post);
			}
			else {
				this.client.create(post);
			}
			Post saved = this.client.fetch(Post.class, body.name()).orElseThrow();
			HostServices.publish(new HaloDocumentAddRequestEvent(this, List.of(this.documents.document(saved))));
			return saved;
		}).flatMap(post -> ServerResponse.ok().bodyValue(post));
	}

	private Mono<ServerResponse> deletePost(ServerRequest request) {
		String name = request.pathVariable("name");
		return Mono.justOrEmpty(this.client.fetch(Post.class, name))
			.switchIfEmpty(Mono.error(() -> CmsHost.notFound(name)))
			.map(post -> {
				this.client.delete(post);
				HostServices.publish(new HaloDocumentDeleteRequestEvent(this,
						List.of(this.documents.getType() + '-' + name)));
				return post;
			})
			.flatMap(post -> ServerResponse.ok().bodyValue(post));
	}

}
