/*
 * Scans the bean factory once, on first use, for bean methods that carry any of seven MCP client
 * annotations and take one argument, optionally followed by a ToolContext. It caches one
 * HandlerMethod per method and annotation, with the connection names its clients attribute lists.
 * The query methods filter that cache by connection and annotation, then by parameter and return
 * types. The return-type test is left to the sub-class, so the sync and async registries share the
 * scan. invoke fetches the bean by name at each call and passes the tool context only to
 * two-parameter methods.
 */
package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.McpSchema;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.mcp.annotation.McpElicitation;
import org.springframework.ai.mcp.annotation.McpLogging;
import org.springframework.ai.mcp.annotation.McpProgress;
import org.springframework.ai.mcp.annotation.McpPromptListChanged;
import org.springframework.ai.mcp.annotation.McpResourceListChanged;
import org.springframework.ai.mcp.annotation.McpSampling;
import org.springframework.ai.mcp.annotation.McpToolListChanged;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The MCP client handler methods of the application's beans, each annotated for the
 * connections its {@code clients} attribute names. A method serves a MODERN connection
 * when it takes the modern schema type, optionally followed by the {@link ToolContext}
 * of the tool call, and returns what the sub-class's client type needs.
 */
abstract class AbstractModernClientHandlersRegistry {

	/**
	 * The annotations the scan looks for; a method carrying several of them is recorded once per
	 * annotation.
	 */
	private static final List<Class<? extends Annotation>> ANNOTATIONS = List.of(McpToolListChanged.class,
			McpPromptListChanged.class, McpResourceListChanged.class, McpElicitation.class, McpProgress.class,
			McpSampling.class, McpLogging.class);

	/**
	 * Element type each list-changed annotation needs in its List parameter; annotations absent
	 * from this map have no list-changed methods.
	 */
	private static final Map<Class<? extends Annotation>, Class<?>> LISTED_TYPES = Map.of(McpToolListChanged.class,
			McpSchema.Tool.class, McpPromptListChanged.class, McpSchema.Prompt.class, McpResourceListChanged.class,
			McpSchema.Resource.class);

	private final ListableBeanFactory beanFactory;

	/**
	 * Filled by methods() on first use and never refreshed, so beans registered later are not
	 * seen.
	 */
	private volatile @Nullable List<HandlerMethod> methods;

	AbstractModernClientHandlersRegistry(ListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	/**
	 * Checks only the connection and the annotation, not the parameter or return types, so it can
	 * be true where the typed queries below find nothing.
	 */
	public boolean hasHandlers(String connectionName, Class<? extends Annotation> annotationType) {
		return methods().stream().anyMatch(method -> method.serves(connectionName, annotationType));
	}

	public boolean handlesModernListChanged(String connectionName, Class<? extends Annotation> annotationType) {
		return !listChangedMethods(connectionName, annotationType).isEmpty();
	}

	public boolean handlesModernFormElicitation(String connectionName) {
		return elicitationMethod(connectionName, McpSchema.ElicitFormRequest.class) != null;
	}

	public boolean handlesModernUrlElicitation(String connectionName) {
		return elicitationMethod(connectionName, McpSchema.ElicitUrlRequest.class) != null;
	}

	public boolean handlesModernProgress(String connectionName) {
		return !progressMethods(connectionName).isEmpty();
	}

	/**
	 * Whether the method returns what the client type needs: nothing (of the given
	 * value type {@code Void}) or the elicitation result.
	 */
	abstract boolean returns(Method method, Class<?> valueType);

	/**
	 * Example: for McpToolListChanged the method must take List<McpSchema.Tool> and return what
	 * the sub-class treats as Void; a raw List or a List<Object> resolves to another type and is
	 * skipped.
	 */
	List<HandlerMethod> listChangedMethods(String connectionName, Class<? extends Annotation> annotationType) {
		Class<?> listedType = LISTED_TYPES.get(annotationType);
		if (listedType == null) {
			return List.of();
		}
		return methods().stream()
			.filter(method -> method.serves(connectionName, annotationType)
					&& List.class.isAssignableFrom(method.method().getParameterTypes()[0])
					&& ResolvableType.forMethodParameter(method.method(), 0).asCollection().resolveGeneric(0) == listedType
					&& returns(method.method(), Void.class))
			.toList();
	}

	/**
	 * The first matching method in scan order wins when several fit. requestType is the runtime
	 * class of the request, so a parameter typed with one of its supertypes also matches.
	 */
	@Nullable HandlerMethod elicitationMethod(String connectionName, Class<?> requestType) {
		return methods().stream()
			.filter(method -> method.serves(connectionName, McpElicitation.class) && method.takes(requestType)
					&& returns(method.method(), McpSchema.ElicitResult.class))
			.findFirst()
			.orElse(null);
	}

	List<HandlerMethod> progressMethods(String connectionName) {
		return methods().stream()
			.filter(method -> method.serves(connectionName, McpProgress.class)
					&& method.takes(McpSchema.ProgressParams.class) && returns(method.method(), Void.class))
			.toList();
	}

	/**
	 * Calls the method of its bean with the argument, and with the tool context where
	 * the method takes it.
	 */
	@Nullable Object invoke(HandlerMethod method, Object argument, @Nullable ToolContext toolContext) {
		// The bean is looked up by name at each call rather than kept from the scan.
		Object bean = this.beanFactory.getBean(method.beanName());
		// Lets non-public handler methods be called.
		ReflectionUtils.makeAccessible(method.method());
		// Methods that pass acceptsArguments have one or two parameters, so a count of two means
		// the second is the ToolContext, which may be passed as null.
		Object[] arguments = method.method().getParameterCount() == 2 ? new Object[] { argument, toolContext }
				: new Object[] { argument };
		return ReflectionUtils.invokeMethod(method.method(), bean, arguments);
	}

	/**
	 * Not synchronized: two threads arriving before the field is set may both scan, each returning
	 * its own list, and the last write is kept. The volatile field publishes the finished list.
	 */
	private List<HandlerMethod> methods() {
		List<HandlerMethod> found = this.methods;
		if (found == null) {
			found = new ArrayList<>();
			for (String beanName : this.beanFactory.getBeanDefinitionNames()) {
				// The false flag asks for the type without initializing FactoryBeans just to find
				// it; beans whose type can't be told are skipped.
				Class<?> beanType = this.beanFactory.getType(beanName, false);
				if (beanType == null) {
					continue;
				}
				// getUserClass looks past a CGLIB subclass to the user's class so its annotations
				// are found, and the unique declared methods include inherited ones once each.
				for (Method method : ReflectionUtils.getUniqueDeclaredMethods(ClassUtils.getUserClass(beanType))) {
					for (Class<? extends Annotation> annotationType : ANNOTATIONS) {
						// The merged lookup also finds the annotation when it sits on a composed
						// annotation.
						Annotation annotation = AnnotatedElementUtils.findMergedAnnotation(method, annotationType);
						if (annotation != null && acceptsArguments(method)) {
							// A missing clients value gives an empty list, so serves is false for
							// every connection and the method is never used.
							String[] clients = (String[]) AnnotationUtils.getValue(annotation, "clients");
							found.add(new HandlerMethod(beanName, method, annotationType,
									clients != null ? List.of(clients) : List.of()));
						}
					}
				}
			}
			this.methods = found;
		}
		return found;
	}

	/**
	 * Accepts one argument, or two when the second is exactly ToolContext; a subclass of
	 * ToolContext as the second parameter is rejected.
	 */
	private static boolean acceptsArguments(Method method) {
		return method.getParameterCount() == 1
				|| (method.getParameterCount() == 2 && method.getParameterTypes()[1] == ToolContext.class);
	}

	record HandlerMethod(String beanName, Method method, Class<? extends Annotation> annotationType,
			List<String> clients) {

		boolean serves(String connectionName, Class<? extends Annotation> type) {
			// Needs the exact annotation type and an exact connection name match.
			return this.annotationType == type && this.clients.contains(connectionName);
		}

		boolean takes(Class<?> argumentType) {
			Class<?> parameterType = this.method.getParameterTypes()[0];
			// An Object parameter is excluded, so a catch-all method does not match every request
			// type.
			return parameterType != Object.class && parameterType.isAssignableFrom(argumentType);
		}

		@Override
		public String toString() {
			// Example: bean "handlers" with onTools(List) prints handlers.onTools[interface
			// java.util.List].
			return this.beanName + "." + this.method.getName() + Arrays.toString(this.method.getParameterTypes());
		}

	}

}
