/*
 * Keeps extensions in per-kind concurrent maps keyed by name, runs writes through synchronized
 * methods and answers reads with JSON copies, so changes a caller makes to a returned object do
 * not reach the store.
 */
package stubs.host;

import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.Unstructured;
import run.halo.app.extension.Watcher;
import run.halo.app.extension.index.IndexedQueryEngine;
import run.halo.app.extension.index.query.Condition;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Stand-in for the CMS host's extension store: every extension in memory, copied in and out as
 * JSON, with versions checked on update, deletion held back by finalizers, watchers told of each
 * change beyond the status (an update that changes nothing is not stored), and list queries
 * evaluated against the indexes the schemes register.
 */
public class MemoryExtensionClient implements ExtensionClient {

	private final MemorySchemeManager schemes;

	private final Map<GroupVersionKind, Map<String, Extension>> store = new ConcurrentHashMap<>();

	private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

	public MemoryExtensionClient(MemorySchemeManager schemes) {
		this.schemes = schemes;
	}

	private Map<String, Extension> of(Class<? extends Extension> type) {
		return this.store.computeIfAbsent(this.schemes.get(type).groupVersionKind(), gvk -> new ConcurrentHashMap<>());
	}

	@SuppressWarnings("unchecked")
	private static <E extends Extension> E copy(Extension extension, Class<E> type) {
		return JsonUtils.DEFAULT_JSON_MAPPER.convertValue(extension, type);
	}

	@SuppressWarnings("unchecked")
	private <E extends Extension> List<E> matching(Class<E> type, ListOptions options, Sort sort) {
		Condition condition = options == null ? null : options.toCondition();
		Comparator<E> order = comparator(sort);
		return of(type).values()
			.stream()
			.map(e -> copy(e, type))
			.filter(e -> condition == null || matches(condition, e))
			.sorted(order)
			.toList();
	}

	private static <E extends Extension> Comparator<E> comparator(Sort sort) {
		Comparator<E> order = Comparator.comparing((E e) -> e.getMetadata().getCreationTimestamp(),
				Comparator.nullsLast(Comparator.naturalOrder()));
		// Only a sort on metadata.name is honoured, and always in ascending order. Any other field
		// or direction falls back to creation time, then name, unlike Halo, which sorts by any
		// indexed field in the requested direction.
		if (sort != null && sort.getOrderFor("metadata.name") != null) {
			order = Comparator.comparing(e -> e.getMetadata().getName());
		}
		return order.thenComparing(e -> e.getMetadata().getName());
	}

	/** Evaluates the query conditions the plug-ins build, by their record components. */
	boolean matches(Object condition, Extension extension) {
		String kind = condition.getClass().getSimpleName();
		return switch (kind) {
			case "AllCondition", "EmptyCondition" -> true;
			case "NoneCondition" -> false;
			case "AndCondition" -> matches(part(condition, "left"), extension) && matches(part(condition, "right"), extension);
			case "OrCondition" -> matches(part(condition, "left"), extension) || matches(part(condition, "right"), extension);
			case "NotCondition" -> !matches(part(condition, "condition"), extension);
			case "EqualCondition" -> values(extension, (String) part(condition, "indexName"))
				.contains(String.valueOf(part(condition, "key")));
			case "NotEqualCondition" -> !values(extension, (String) part(condition, "indexName"))
				.contains(String.valueOf(part(condition, "key")));
			case "InCondition" -> ((Collection<?>) part(condition, "keys")).stream()
				.anyMatch(k -> values(extension, (String) part(condition, "indexName")).contains(String.valueOf(k)));
			case "IsNullCondition" -> values(extension, (String) part(condition, "indexName")).isEmpty();
			case "IsNotNullCondition" -> !values(extension, (String) part(condition, "indexName")).isEmpty();
			case "LabelEqualsCondition" -> Objects.equals(label(extension, condition), part(condition, "value"));
			case "LabelExistsCondition" -> label(extension, condition) != null;
			case "LabelNotExistsCondition" -> label(extension, condition) == null;
			default -> throw new UnsupportedOperationException("query condition " + kind + " is not supported here");
		};
	}

	private static Object part(Object record, String name) {
		try {
			for (RecordComponent component : record.getClass().getRecordComponents()) {
				if (component.getName().equals(name)) {
					Method accessor = component.getAccessor();
					accessor.setAccessible(true);
					return accessor.invoke(record);
				}
			}
			throw new IllegalArgumentException(record.getClass() + " has no " + name);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String label(Extension extension, Object condition) {
		Map<String, String> labels = extension.getMetadata().getLabels();
		return labels == null ? null : labels.get((String) part(condition, "labelKey"));
	}

	/** The values of an index for an extension: the built-in metadata indexes or a scheme's. */
	Set<String> values(Extension extension, String indexName) {
		return switch (indexName) {
			case "metadata.name" -> Set.of(extension.getMetadata().getName());
			case "metadata.deletionTimestamp" -> extension.getMetadata().getDeletionTimestamp() == null ? Set.of()
					: Set.of(extension.getMetadata().getDeletionTimestamp().toString());
			default -> this.schemes.indexValues(extension, indexName);
		};
	}

	@Override
	public <E extends Extension> List<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator) {
		var list = matching(type, null, null).stream().filter(predicate == null ? e -> true : predicate);
		return (comparator == null ? list : list.sorted(comparator)).toList();
	}

	@Override
	public <E extends Extension> ListResult<E> list(Class<E> type, Predicate<E> predicate, Comparator<E> comparator,
			int page, int size) {
		// Page and size are ignored and the whole filtered list is returned, unlike Halo's client,
		// which returns only that page.
		return new ListResult<>(list(type, predicate, comparator));
	}

	@Override
	public <E extends Extension> List<E> listAll(Class<E> type, ListOptions options, Sort sort) {
		return matching(type, options, sort);
	}

	@Override
	public <E extends Extension> List<String> listAllNames(Class<E> type, ListOptions options, Sort sort) {
		return matching(type, options, sort).stream().map(e -> e.getMetadata().getName()).toList();
	}

	@Override
	public <E extends Extension> List<String> listTopNames(Class<E> type, ListOptions options, Sort sort, int topN) {
		return listAllNames(type, options, sort).stream().limit(topN).toList();
	}

	@Override
	public <E extends Extension> ListResult<E> listBy(Class<E> type, ListOptions options, PageRequest page) {
		List<E> all = matching(type, options, page == null ? null : page.getSort());
		if (page == null || page.getPageSize() <= 0) {
			return new ListResult<>(all);
		}
		return new ListResult<>(page.getPageNumber(), page.getPageSize(), all.size(),
				ListResult.subList(all, page.getPageNumber(), page.getPageSize()));
	}

	@Override
	public <E extends Extension> ListResult<String> listNamesBy(Class<E> type, ListOptions options, PageRequest page) {
		ListResult<E> result = listBy(type, options, page);
		return new ListResult<>(result.getPage(), result.getSize(), result.getTotal(),
				result.getItems().stream().map(e -> e.getMetadata().getName()).toList());
	}

	@Override
	public <E extends Extension> long countBy(Class<E> type, ListOptions options) {
		return matching(type, options, null).size();
	}

	@Override
	public <E extends Extension> Optional<E> fetch(Class<E> type, String name) {
		return Optional.ofNullable(of(type).get(name)).map(e -> copy(e, type));
	}

	@Override
	public Optional<Unstructured> fetch(GroupVersionKind gvk, String name) {
		// Halo's client looks up unstructured extensions by kind, but here this method always
		// throws.
		throw new UnsupportedOperationException("unstructured extensions are not kept here");
	}

	@Override
	public synchronized <E extends Extension> void create(E extension) {
		var metadata = extension.getMetadata();
		if (metadata.getName() == null && metadata.getGenerateName() != null) {
			metadata.setName(metadata.getGenerateName() + Long.toHexString(System.nanoTime()));
		}
		var kept = of(extension.getClass());
		if (kept.containsKey(metadata.getName())) {
			throw new DuplicateKeyException(extension.getClass().getSimpleName() + " " + metadata.getName() + " exists");
		}
		metadata.setVersion(0L);
		metadata.setCreationTimestamp(Instant.now());
		kept.put(metadata.getName(), copy(extension, extension.getClass()));
		this.watchers.forEach(w -> w.onAdd(copy(extension, extension.getClass())));
	}

	@Override
	public synchronized <E extends Extension> void update(E extension) {
		var kept = of(extension.getClass());
		Extension old = kept.get(extension.getMetadata().getName());
		if (old == null) {
			throw new OptimisticLockingFailureException(extension.getMetadata().getName() + " does not exist");
		}
		Long version = extension.getMetadata().getVersion();
		if (version != null && !version.equals(old.getMetadata().getVersion())) {
			throw new OptimisticLockingFailureException(extension.getMetadata().getName() + " changed since read");
		}
		extension.getMetadata().setCreationTimestamp(old.getMetadata().getCreationTimestamp());
		ObjectNode before = unversioned(old), after = unversioned(extension);
		if (before.equals(after)) {
			return;
		}
		extension.getMetadata().setVersion(old.getMetadata().getVersion() + 1);
		var finalizers = extension.getMetadata().getFinalizers();
		if (extension.getMetadata().getDeletionTimestamp() != null && (finalizers == null || finalizers.isEmpty())) {
			kept.remove(extension.getMetadata().getName());
			this.watchers.forEach(w -> w.onDelete(copy(extension, extension.getClass())));
			return;
		}
		kept.put(extension.getMetadata().getName(), copy(extension, extension.getClass()));
		before.remove("status");
		after.remove("status");
		if (!before.equals(after)) {
			this.watchers.forEach(w -> w.onUpdate(old, copy(extension, extension.getClass())));
		}
	}

	private static ObjectNode unversioned(Extension extension) {
		ObjectNode tree = JsonUtils.DEFAULT_JSON_MAPPER.valueToTree(extension);
		((ObjectNode) tree.get("metadata")).remove("version");
		return tree;
	}

	/** Marks the extension deleted; it goes once no finalizer holds it. */
	@Override
	public synchronized <E extends Extension> void delete(E extension) {
		var current = fetch(extension.getClass(), extension.getMetadata().getName()).orElse(null);
		if (current == null) {
			return;
		}
		if (current.getMetadata().getDeletionTimestamp() == null) {
			current.getMetadata().setDeletionTimestamp(Instant.now());
		}
		update(current);
	}

	@Override
	public IndexedQueryEngine indexedQueryEngine() {
		// Halo's client exposes its indexed query engine, but here every call throws, so callers
		// must use the list methods.
		throw new UnsupportedOperationException("queries run in memory here");
	}

	@Override
	public void watch(Watcher watcher) {
		this.watchers.add(watcher);
		watcher.registerDisposeHook(() -> this.watchers.remove(watcher));
	}

}
