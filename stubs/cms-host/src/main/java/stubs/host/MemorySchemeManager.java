package stubs.host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.extension.index.ValueIndexSpec;

/**
 * Stand-in for the CMS host's scheme registry: the schemes with the index specs they register, so
 * the in-memory store can evaluate field queries.
 */
public class MemorySchemeManager implements SchemeManager {

	private final List<Scheme> schemes = new CopyOnWriteArrayList<>();

	private final Map<Class<?>, List<ValueIndexSpec<?, ?>>> indexes = new ConcurrentHashMap<>();

	@Override
	public <E extends Extension> void register(Class<E> type, Consumer<IndexSpecs<E>> specsConsumer) {
		List<ValueIndexSpec<?, ?>> specs = new ArrayList<>();
		IndexSpecs<E> collector = new IndexSpecs<>() {
			@Override
			public <K extends Comparable<K>> void add(ValueIndexSpec<E, K> spec) {
				specs.add(spec);
			}

			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public List<ValueIndexSpec<E, ?>> getIndexSpecs() {
				return (List) specs;
			}
		};
		if (specsConsumer != null) {
			specsConsumer.accept(collector);
		}
		this.indexes.put(type, specs);
		this.schemes.removeIf(s -> s.type().equals(type));
		this.schemes.add(Scheme.buildFromType(type));
	}

	@Override
	public void unregister(Scheme scheme) {
		this.schemes.remove(scheme);
		this.indexes.remove(scheme.type());
	}

	@Override
	public List<Scheme> schemes() {
		return List.copyOf(this.schemes);
	}

	/** The values a registered index gives for an extension (none when no such index). */
	Set<String> indexValues(Extension extension, String indexName) {
		for (ValueIndexSpec<?, ?> spec : this.indexes.getOrDefault(extension.getClass(), List.of())) {
			if (spec.getName().equals(indexName)) {
				Object value = invoke(spec, extension);
				if (value instanceof Collection<?> many) {
					return many.stream().map(String::valueOf).collect(Collectors.toSet());
				}
				return value == null ? Set.of() : Set.of(String.valueOf(value));
			}
		}
		return Set.of();
	}

	private static Object invoke(Object spec, Extension extension) {
		for (Class<?> type = spec.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if ((method.getName().equals("getValue") || method.getName().equals("getValues"))
						&& method.getParameterCount() == 1) {
					try {
						method.setAccessible(true);
						return method.invoke(spec, extension);
					}
					catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		throw new IllegalStateException("no value function on " + spec.getClass());
	}

}
