/*
 * Gives the plug-ins host services backed by one JSON file, the Spring contexts of the host and
 * the plug-ins, and in-memory maps, with events fanned out to every context in PLUGINS.
 */
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pf4j.ExtensionPoint;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.content.ContentWrapper;
import run.halo.app.content.PostContentService;
import run.halo.app.core.extension.content.Post;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;

/**
 * Stand-ins for the CMS host's services that the plug-ins use: settings read from a JSON file (one
 * object per group) and changed through the host route, extension-point lookup over the host's
 * and the plug-ins' beans, post contents kept in memory, and the posts as search documents.
 */
public final class HostServices {

	private HostServices() {
	}

	/** The loaded plug-in contexts, where host events are published. */
	public static final List<ApplicationContext> PLUGINS = new CopyOnWriteArrayList<>();

	public static void publish(ApplicationEvent event) {
		PLUGINS.forEach(plugin -> plugin.publishEvent(event));
	}

	/** Plug-in settings in a JSON file; a change rewrites the file and tells the plug-ins. */
	public static class FileSettingFetcher implements ReactiveSettingFetcher {

		private final Path file;

		public FileSettingFetcher(Path file) {
			this.file = file;
		}

		private Map<String, JsonNode> read() {
			try {
				if (!Files.exists(this.file)) {
					return Map.of();
				}
				Map<String, JsonNode> groups = new HashMap<>();
				JsonUtils.DEFAULT_JSON_MAPPER.readTree(this.file.toFile()).fields().forEachRemaining(e -> groups.put(e.getKey(), e.getValue()));
				return groups;
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public <T> Mono<T> fetch(String group, Class<T> type) {
			return get(group).map(node -> JsonUtils.DEFAULT_JSON_MAPPER.convertValue(node, type));
		}

		@Override
		public Mono<JsonNode> get(String group) {
			return Mono.fromCallable(() -> read().get(group));
		}

		@Override
		public Mono<Map<String, JsonNode>> getValues() {
			return Mono.fromCallable(this::read);
		}

		/** Replaces one group and publishes the config-updated event with old and new settings. */
		public synchronized void update(String group, JsonNode value) {
			Map<String, JsonNode> old = read();
			ObjectNode all = JsonUtils.DEFAULT_JSON_MAPPER.createObjectNode();
			old.forEach(all::set);
			all.set(group, value);
			try {
				JsonUtils.DEFAULT_JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValue(this.file.toFile(), all);
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			publish(new PluginConfigUpdatedEvent(this, old, read()));
		}

	}

	/** Extension points: the beans of that type in the host and in every loaded plug-in. */
	public static class BeanExtensionGetter implements ExtensionGetter {

		private final ApplicationContext host;

		public BeanExtensionGetter(ApplicationContext host) {
			this.host = host;
		}

		@Override
		public <T extends ExtensionPoint> Mono<T> getEnabledExtension(Class<T> type) {
			// Every extension found counts as enabled here, so this is simply the first host or
			// plug-in bean, unlike Halo, which picks the one chosen in the extension-point
			// settings.
			return getExtensions(type).next();
		}

		@Override
		public <T extends ExtensionPoint> Flux<T> getEnabledExtensions(Class<T> type) {
			return getExtensions(type);
		}

		@Override
		public <T extends ExtensionPoint> Flux<T> getExtensions(Class<T> type) {
			return Flux.defer(() -> Flux.fromIterable(getExtensionList(type)));
		}

		@Override
		public <T extends ExtensionPoint> List<T> getExtensionList(Class<T> type) {
			var found = new java.util.ArrayList<T>(this.host.getBeansOfType(type).values());
			PLUGINS.forEach(plugin -> found.addAll(plugin.getBeansOfType(type).values()));
			return found;
		}

	}

	/** Post contents (HTML) by post name; the release is the latest content put. */
	public static class MemoryPostContentService implements PostContentService {

		final Map<String, ContentWrapper> releases = new ConcurrentHashMap<>();

		public void put(String postName, String snapshot, String html) {
			this.releases.put(postName, ContentWrapper.builder()
				.snapshotName(snapshot)
				.raw(html)
				.content(html)
				.rawType("HTML")
				.build());
		}

		@Override
		public Mono<ContentWrapper> getHeadContent(String postName) {
			// The head content is the latest release here, whereas Halo keeps a separate head
			// snapshot that can be ahead of the release.
			return getReleaseContent(postName);
		}

		@Override
		public Mono<ContentWrapper> getReleaseContent(String postName) {
			return Mono.justOrEmpty(this.releases.get(postName));
		}

		@Override
		public Mono<ContentWrapper> getSpecifiedContent(String postName, String snapshotName) {
			return getReleaseContent(postName).filter(c -> snapshotName.equals(c.getSnapshotName()));
		}

		@Override
		public Flux<String> listSnapshots(String postName) {
			// At most one snapshot is listed, the latest one put, because each put overwrites the
			// earlier content, whereas Halo lists every snapshot of the post.
			return getReleaseContent(postName).map(ContentWrapper::getSnapshotName).flux();
		}

	}

	/** The stored posts as search documents. */
	public static class PostDocumentsProvider implements HaloDocumentsProvider {

		private final MemoryExtensionClient client;

		private final MemoryPostContentService contents;

		public PostDocumentsProvider(MemoryExtensionClient client, MemoryPostContentService contents) {
			this.client = client;
			this.contents = contents;
		}

		@Override
		public Flux<HaloDocument> fetchAll() {
			return Flux.defer(() -> Flux.fromIterable(this.client.list(Post.class, null, null)))
				.map(this::document);
		}

		HaloDocument document(Post post) {
			var doc = new HaloDocument();
			var name = post.getMetadata().getName();
			doc.setId(getType() + '-' + name);
			doc.setMetadataName(name);
			doc.setTitle(post.getSpec().getTitle());
			doc.setDescription(post.getStatus() != null ? post.getStatus().getExcerpt() : null);
			var content = this.contents.releases.get(name);
			doc.setContent(content != null ? content.getContent() : "");
			doc.setCategories(post.getSpec().getCategories() != null ? post.getSpec().getCategories() : List.of());
			doc.setTags(post.getSpec().getTags() != null ? post.getSpec().getTags() : List.of());
			doc.setPublished(post.isPublished());
			doc.setRecycled(Boolean.TRUE.equals(post.getSpec().getDeleted()));
			doc.setExposed(true);
			doc.setOwnerName(post.getSpec().getOwner());
			doc.setCreationTimestamp(post.getMetadata().getCreationTimestamp());
			doc.setUpdateTimestamp(java.time.Instant.now());
			doc.setPermalink("/archives/" + post.getSpec().getSlug());
			doc.setType(getType());
			return doc;
		}

		@Override
		public String getType() {
			return "post.content.halo.run";
		}

	}

}
