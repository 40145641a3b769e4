/*
 * Exposes three POST operations for the editor's AI features: chat completion, copilot
 * auto-complete and AI-generated post settings. Each handler decodes the JSON request body into
 * its own context type and hands it to EditorAiService, which builds the complete ServerResponse.
 * This class only decodes and routes. The springdoc metadata attached to each route feeds the
 * generated API docs and does not affect how requests are handled.
 */
package run.halo.ai.editor;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.ai.editor.aisettings.EditorAISettingsContext;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.copilot.EditorCopilotContext;
import run.halo.ai.supplier.EditorConfigSupplier;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
@Slf4j
public class EditorEndpoint implements CustomEndpoint {

    /**
     * Each of the three handlers delegates to this service. Whatever Mono<ServerResponse> it
     * returns is passed back to the router unchanged, apart from optional debug logging.
     */
    private final EditorAiService editorAiService;

    private final EditorConfigSupplier editorConfigSupplier;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag comes from groupVersion(), so all three operations are grouped under
        // "console.api.ai.halo.run/v1alpha1" in the API docs. Changing groupVersion() moves them
        // to a new group.
        var tag = groupVersion().toString();
        // Every request-body schema and ServerSentEvent response declared here is documentation
        // only. The real decoding happens in the handlers through bodyToMono, so the schema
        // classes must match the types decoded there.
        return SpringdocRouteBuilder.route()
            .POST("/editor/chat-completion", this::assistantChatCompletion,
                builder -> builder.operationId("chatCompletion")
                    .description("Chat completion")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(EditorAssistantContext.class)))
                    )
                    .response(responseBuilder().implementation(ServerSentEvent.class))
            )
            .POST("/editor/auto-complete", this::copilotAutoComplete,
                builder -> builder.operationId("copilotAutoComplete")
                    .description("Copilot auto complete")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(EditorCopilotContext.class)))
                    )
                    .response(responseBuilder().implementation(ServerSentEvent.class))
            )
            .POST("/editor/ai-settings", this::aiSettings,
                builder -> builder.operationId("aiSettings")
                    .description("AI 生成设置")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(EditorAISettingsContext.class)))
                    )
                    .response(responseBuilder().implementation(ServerSentEvent.class))
            )
            .build();
    }

    private Mono<ServerResponse> aiSettings(ServerRequest request) {
        // If the request has no body, bodyToMono completes empty, the service is never called, and
        // the handler's Mono completes without a response.
        return request.bodyToMono(EditorAISettingsContext.class)
            .flatMap(editorAiService::aiSettings)
            .doOnNext(response -> log.debug("AI settings response: {}", response));
    }

    private Mono<ServerResponse> assistantChatCompletion(ServerRequest request) {
        return request.bodyToMono(EditorAssistantContext.class)
            .flatMap(editorAiService::writingAssistant)
            .doOnNext(response -> log.debug("Chat completion response: {}", response));
    }

    private Mono<ServerResponse> copilotAutoComplete(ServerRequest request) {
        // Unlike the other two handlers, this one has no debug logging.
        return request.bodyToMono(EditorCopilotContext.class)
            .flatMap(editorAiService::copilotAutoComplete);
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ai.halo.run/v1alpha1");
    }

}
