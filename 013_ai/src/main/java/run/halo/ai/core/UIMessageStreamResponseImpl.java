/*
 * Serves a UIMessageStream as a 200 response of server-sent events, one event per message chunk,
 * in the order the stream emits them.
 */
package run.halo.ai.core;

import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@Component
public class UIMessageStreamResponseImpl implements UIMessageStreamResponse {

    @Override
    public Mono<ServerResponse> createUIMessageStreamResponse(UIMessageStream stream) {
        // Each event holds only the chunk as data, with no id or event name; cancelling the body
        // subscription cancels getMessageChunks.
        return ServerResponse
            .ok()
            .contentType(MediaType.TEXT_EVENT_STREAM)
            .body(stream.getMessageChunks().map(messageChunk -> ServerSentEvent.builder(messageChunk).build()), ServerSentEvent.class);
    }

}
