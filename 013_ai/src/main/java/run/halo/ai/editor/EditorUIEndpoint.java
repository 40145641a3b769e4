/*
 * Serves a single GET route that tells the editor UI which AI features are switched on. It reads
 * the current editor configuration from EditorConfigSupplier and copies the enabled flag of each
 * of three sections into a small JSON object. It uses a different API group from the console
 * endpoint that performs the AI calls.
 */
package run.halo.ai.editor;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.ai.supplier.EditorConfigSupplier;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
@Slf4j
public class EditorUIEndpoint implements CustomEndpoint {

    private final EditorConfigSupplier editorConfigSupplier;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = groupVersion().toString();
        return SpringdocRouteBuilder.route()
            .GET("/editor/status", this::getEditorFeatureStatus,
                builder -> builder.operationId("getEditorFeatureStatus")
                    .description("获取编辑器功能状态")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(EditorFeatureStatus.class))
            )
            .build();
    }

    private Mono<ServerResponse> getEditorFeatureStatus(ServerRequest request) {
        // The config's AI settings, write-assistant and copilot sections must all be non-null,
        // because isEnabled() is called on each one. If the supplier emits nothing, no status
        // object is built and the response Mono completes empty.
        return editorConfigSupplier.get()
            .map(editorConfig -> EditorFeatureStatus.builder()
                .aiSettings(editorConfig.getAiSettings().isEnabled())
                .writeAssistant(editorConfig.getWriteAssistant().isEnabled())
                .copilot(editorConfig.getCopilot().isEnabled())
                .build())
            .flatMap(status -> ServerResponse.ok().bodyValue(status));
    }

    @Override
    public GroupVersion groupVersion() {
        // This group differs from EditorEndpoint's console group, so the status route and the AI
        // operations are registered under separate API versions.
        return GroupVersion.parseAPIVersion("api.editor.ai.halo.run/v1alpha1");
    }

    @Data
    @Builder
    static class EditorFeatureStatus {
        boolean writeAssistant;
        boolean copilot;
        boolean aiSettings;
    }
}
