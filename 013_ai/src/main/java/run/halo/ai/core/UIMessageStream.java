package run.halo.ai.core;

import org.springframework.ai.chat.client.ChatClientResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.ai.core.chunk.DataMessageChunk;
import run.halo.ai.core.chunk.MessageChunk;

/**
 * Collects the chunks of one assistant reply, from direct writes and merged model responses, into
 * a single stream.
 */
public interface UIMessageStream {

    /**
     * chunk data output to the ui message stream.
     *
     * @param chunk data chunk
     */
    void write(DataMessageChunk<?> chunk);

    /**
     * merge to the ui message stream.
     *
     * @param stream chat client response stream
     */
    void merge(Flux<ChatClientResponse> stream);

    /**
     * merge to the ui message stream.
     *
     * @param response chat client response
     */
    void merge(Mono<ChatClientResponse> response);

    /**
     * Get ai message chunks to steaming push.
     *
     * @return message chunks
     */
    Flux<MessageChunk> getMessageChunks();

}
