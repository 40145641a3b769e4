/*
 * Async side of the handler registry: a handler method counts only when it returns a Mono of the
 * expected value type, and every call is wrapped so the reflective invoke runs at subscription.
 * The list-changed and progress handlers of a connection run one after the other in scan order and
 * complete when the last does. Elicitation goes to the first method whose parameter accepts the
 * request's class.
 */
package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.McpSchema;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.mcp.annotation.McpElicitation;
import org.springframework.ai.mcp.annotation.McpPromptListChanged;
import org.springframework.ai.mcp.annotation.McpResourceListChanged;
import org.springframework.ai.mcp.annotation.McpToolListChanged;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.core.ResolvableType;

/**
 * Calls the annotated handler methods of the MODERN async client: list-changed and
 * progress methods return {@code Mono<Void>}, elicitation methods a {@code Mono} of the
 * {@link McpSchema.ElicitResult}.
 */
public class ClientMcpAsyncHandlersRegistry extends AbstractModernClientHandlersRegistry {

	public ClientMcpAsyncHandlersRegistry(ListableBeanFactory beanFactory) {
		super(beanFactory);
	}

	@Override
	boolean returns(Method method, Class<?> valueType) {
		return method.getReturnType() == Mono.class
				&& ResolvableType.forMethodReturnType(method).resolveGeneric(0) == valueType;
	}

	public Mono<Void> handleModernToolListChanged(String connectionName, List<McpSchema.Tool> tools) {
		return listChanged(connectionName, McpToolListChanged.class, tools);
	}

	public Mono<Void> handleModernPromptListChanged(String connectionName, List<McpSchema.Prompt> prompts) {
		return listChanged(connectionName, McpPromptListChanged.class, prompts);
	}

	public Mono<Void> handleModernResourceListChanged(String connectionName, List<McpSchema.Resource> resources) {
		return listChanged(connectionName, McpResourceListChanged.class, resources);
	}

	public Mono<McpSchema.ElicitResult> handleModernElicitation(String connectionName, McpSchema.ElicitRequest request) {
		return handleModernElicitation(connectionName, request, null);
	}

	@SuppressWarnings("unchecked")
	public Mono<McpSchema.ElicitResult> handleModernElicitation(String connectionName, McpSchema.ElicitRequest request,
			@Nullable ToolContext toolContext) {
		// Uses the request's runtime class, so a form request and a URL request can go to
		// different methods.
		HandlerMethod method = elicitationMethod(connectionName, request.getClass());
		if (method == null) {
			// Reported as an error signal rather than thrown, so callers see it when they
			// subscribe.
			return Mono.error(new IllegalStateException("No @" + McpElicitation.class.getSimpleName()
					+ " method of the MCP connection '" + connectionName + "' takes a "
					+ request.getClass().getSimpleName()));
		}
		// Deferred, so the method runs at each subscription and an exception it throws reaches the
		// subscriber as an error.
		return Mono.defer(() -> (Mono<McpSchema.ElicitResult>) invoke(method, request, toolContext));
	}

	public Mono<Void> handleModernProgress(String connectionName, McpSchema.ProgressParams progress) {
		return handleModernProgress(connectionName, progress, null);
	}

	public Mono<Void> handleModernProgress(String connectionName, McpSchema.ProgressParams progress,
			@Nullable ToolContext toolContext) {
		return callAll(progressMethods(connectionName), progress, toolContext);
	}

	private Mono<Void> listChanged(String connectionName, Class<? extends Annotation> annotationType, List<?> items) {
		// List-changed calls never carry a tool context.
		return callAll(listChangedMethods(connectionName, annotationType), items, null);
	}

	@SuppressWarnings("unchecked")
	private Mono<Void> callAll(List<HandlerMethod> methods, Object argument, @Nullable ToolContext toolContext) {
		// concatMap starts the next method only when the previous Mono completes. An error from
		// one ends the chain and skips the rest, and an empty list completes at once.
		return Flux.fromIterable(methods)
			.concatMap(method -> Mono.defer(() -> (Mono<Void>) invoke(method, argument, toolContext)))
			.then();
	}

}
