/*
 * Each typed call runs the blocking in-memory client only once the returned Mono or Flux is
 * subscribed. The two lookups by GroupVersionKind, for Unstructured and JSON extensions, always
 * fail with UnsupportedOperationException, whereas Halo's client reads those extensions from its
 * store.
 */
package stubs.host;

import java.util.Comparator;
import java.util.function.Predicate;

import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Extension;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.JsonExtension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;

/**
 * Stand-in for the CMS host's reactive extension client, over the same in-memory store as the
 * blocking one.
 */
public class MemoryReactiveExtensionClient implements ReactiveExtensionClient {

	private final MemoryExtensionClient client;

	public MemoryReactiveExtensionClient(MemoryExtensionClient client) {
		this.client = client;
	}

	@Override
	public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
		return Flux.defer(() -> Flux.fromIterable(this.client.list(type, predicate, comparator)));
	}

	@Override
	public <E extends Extension> Mono<ListResult<E>> list(Class<E> type, Predicate<E> predicate,
			Comparator<E> comparator, int page, int size) {
		return Mono.fromCallable(() -> this.client.list(type, predicate, comparator, page, size));
	}

	@Override
	public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
		return Flux.defer(() -> Flux.fromIterable(this.client.listAll(type, options, sort)));
	}

	@Override
	public <E extends Extension> Flux<String> listAllNames(Class<E> type, ListOptions options, Sort sort) {
		return Flux.defer(() -> Flux.fromIterable(this.client.listAllNames(type, options, sort)));
	}

	@Override
	public <E extends Extension> Flux<String> listTopNames(Class<E> type, ListOptions options, Sort sort, int topN) {
		return Flux.defer(() -> Flux.fromIterable(this.client.listTopNames(type, options, sort, topN)));
	}

	@Override
	public <E extends Extension> Mono<ListResult<E>> listBy(Class<E> type, ListOptions options, PageRequest page) {
		return Mono.fromCallable(() -> this.client.listBy(type, options, page));
	}

	@Override
	public <E extends Extension> Mono<ListResult<String>> listNamesBy(Class<E> type, ListOptions options,
			PageRequest page) {
		return Mono.fromCallable(() -> this.client.listNamesBy(type, options, page));
	}

	@Override
	public <E extends Extension> Mono<Long> countBy(Class<E> type, ListOptions options) {
		return Mono.fromCallable(() -> this.client.countBy(type, options));
	}

	@Override
	public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
		return Mono.defer(() -> Mono.justOrEmpty(this.client.fetch(type, name)));
	}

	@Override
	public Mono<Unstructured> fetch(GroupVersionKind gvk, String name) {
		return Mono.error(new UnsupportedOperationException("unstructured extensions are not kept here"));
	}

	@Override
	public <E extends Extension> Mono<E> get(Class<E> type, String name) {
		return fetch(type, name).switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
				type.getSimpleName() + " " + name + " not found")));
	}

	@Override
	public Mono<JsonExtension> getJsonExtension(GroupVersionKind gvk, String name) {
		return Mono.error(new UnsupportedOperationException("JSON extensions are not kept here"));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E extends Extension> Mono<E> create(E extension) {
		return Mono.fromCallable(() -> {
			this.client.create(extension);
			return (E) this.client.fetch(extension.getClass(), extension.getMetadata().getName()).orElseThrow();
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E extends Extension> Mono<E> update(E extension) {
		return Mono.fromCallable(() -> {
			this.client.update(extension);
			return (E) this.client.fetch(extension.getClass(), extension.getMetadata().getName()).map(Extension.class::cast).orElse(extension);
		});
	}

	@Override
	public <E extends Extension> Mono<E> delete(E extension) {
		return Mono.fromCallable(() -> {
			this.client.delete(extension);
			return extension;
		});
	}

	@Override
	public IndexedQueryEngine indexedQueryEngine() {
		return this.client.indexedQueryEngine();
	}

	@Override
	public void watch(Watcher watcher) {
		this.client.watch(watcher);
	}

}
