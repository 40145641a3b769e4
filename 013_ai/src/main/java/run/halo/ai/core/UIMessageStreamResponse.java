/*
 * Turns a UIMessageStream into a reactive HTTP server response.
 */
package run.halo.ai.core;

import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public interface UIMessageStreamResponse {

    Mono<ServerResponse> createUIMessageStreamResponse(UIMessageStream stream);
}
