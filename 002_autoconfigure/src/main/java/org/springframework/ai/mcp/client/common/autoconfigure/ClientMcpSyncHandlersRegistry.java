/*
 * Sync side of the handler registry: handler methods are recognized by a plain return type and
 * called directly on the caller's thread. The list-changed and progress handlers of a connection
 * are called in scan order. Elicitation goes to the first method whose parameter accepts the
 * request's class, and a missing elicitation method fails with an IllegalStateException.
 */
package org.springframework.ai.mcp.client.common.autoconfigure;

import io.modelcontextprotocol.modern.McpSchema;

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
import org.springframework.util.Assert;

/**
 * Calls the annotated handler methods of the MODERN sync client: list-changed and
 * progress methods return {@code void}, elicitation methods the
 * {@link McpSchema.ElicitResult}.
 */
public class ClientMcpSyncHandlersRegistry extends AbstractModernClientHandlersRegistry {

	public ClientMcpSyncHandlersRegistry(ListableBeanFactory beanFactory) {
		super(beanFactory);
	}

	@Override
	boolean returns(Method method, Class<?> valueType) {
		// Void maps to the void keyword, so list-changed and progress methods must be declared
		// void, and a method declared to return Void is not accepted. Elicitation methods must
		// declare exactly McpSchema.ElicitResult.
		return method.getReturnType() == (valueType == Void.class ? void.class : valueType);
	}

	public void handleModernToolListChanged(String connectionName, List<McpSchema.Tool> tools) {
		listChanged(connectionName, McpToolListChanged.class, tools);
	}

	public void handleModernPromptListChanged(String connectionName, List<McpSchema.Prompt> prompts) {
		listChanged(connectionName, McpPromptListChanged.class, prompts);
	}

	public void handleModernResourceListChanged(String connectionName, List<McpSchema.Resource> resources) {
		listChanged(connectionName, McpResourceListChanged.class, resources);
	}

	public McpSchema.ElicitResult handleModernElicitation(String connectionName, McpSchema.ElicitRequest request) {
		return handleModernElicitation(connectionName, request, null);
	}

	public McpSchema.ElicitResult handleModernElicitation(String connectionName, McpSchema.ElicitRequest request,
			@Nullable ToolContext toolContext) {
		HandlerMethod method = elicitationMethod(connectionName, request.getClass());
		// Assert.state throws IllegalStateException; the supplier builds the message only when no
		// method is found.
		Assert.state(method != null, () -> "No @" + McpElicitation.class.getSimpleName() + " method of the MCP connection '"
				+ connectionName + "' takes a " + request.getClass().getSimpleName());
		// The cast holds because elicitationMethod keeps only methods declared to return
		// ElicitResult; a null return passes through.
		return (McpSchema.ElicitResult) invoke(method, request, toolContext);
	}

	public void handleModernProgress(String connectionName, McpSchema.ProgressParams progress) {
		handleModernProgress(connectionName, progress, null);
	}

	public void handleModernProgress(String connectionName, McpSchema.ProgressParams progress,
			@Nullable ToolContext toolContext) {
		// An exception from one method ends the loop, so later methods for the connection are not
		// called.
		progressMethods(connectionName).forEach(method -> invoke(method, progress, toolContext));
	}

	private void listChanged(String connectionName, Class<? extends Annotation> annotationType, List<?> items) {
		// List-changed calls never carry a tool context.
		listChangedMethods(connectionName, annotationType).forEach(method -> invoke(method, items, null));
	}

}
