/*
 * Turns Spring AI chat responses into a stream of UI message chunks that all pass through one
 * multicast sink: callers feed it with merge or write and read it through getMessageChunks. The
 * streamed merge keeps state across responses, chunkType for the block now open (text, reasoning
 * or none) and messageId for the id taken from the first response. That shared state lets deltas
 * spread over many responses be wrapped in a single start, deltas, end sequence. The
 * single-response merge instead builds a complete set of reasoning and text chunks from one
 * response without touching that state. Cancelling a reader sets aborted, which stops the streamed
 * merge.
 */
package run.halo.ai.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.deepseek.DeepSeekAssistantMessage;
import org.springframework.ai.document.id.IdGenerator;
import org.springframework.ai.document.id.RandomIdGenerator;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

import run.halo.ai.core.chunk.DataMessageChunk;
import run.halo.ai.core.chunk.ErrorMessageChunk;
import run.halo.ai.core.chunk.FinishMessageChunk;
import run.halo.ai.core.chunk.MessageChunk;
import run.halo.ai.core.chunk.StartMessageChunk;
import run.halo.ai.core.chunk.reasoning.ReasoningDeltaMessageChunk;
import run.halo.ai.core.chunk.reasoning.ReasoningEndMessageChunk;
import run.halo.ai.core.chunk.reasoning.ReasoningStartMessageChunk;
import run.halo.ai.core.chunk.text.TextDeltaMessageChunk;
import run.halo.ai.core.chunk.text.TextEndMessageChunk;
import run.halo.ai.core.chunk.text.TextStartMessageChunk;

/**
 * | 文本片段          | reasoning 和 text 的 start/delta/end	| 模型原生文本输出（助手文本消息主体）   |
 * | 推理片段（可选）     | 与文本 start/delta/end 同一机制	        | 模型输出的推理（reasoning/chain-of-thought）或其它“思维”层面的内容，单独再发一段 start/delta/end     |
 */
@Slf4j
public class DefaultUIMessageStream implements UIMessageStream {

    /**
     * Supplies the id of each start chunk, and the message id whenever a response's metadata has
     * no "id".
     */
    private final IdGenerator idGenerator;
    /**
     * Chunks emitted before the first reader subscribes are buffered for it; a reader that joins
     * later only sees chunks emitted after it joined.
     */
    private final Sinks.Many<MessageChunk> sink;
    /**
     * Set when a reader cancels and never cleared.
     */
    private final AtomicBoolean aborted = new AtomicBoolean(false);
    /**
     * Block currently open in the streamed merge; null means none is open, so a new start chunk
     * may be emitted.
     */
    private final AtomicReference<ContentChunkType> chunkType = new AtomicReference<>(null);
    /**
     * Id shared by all block chunks of the streamed merge, fixed by the first response that has a
     * result.
     */
    private final AtomicReference<String> messageId = new AtomicReference<>(null);

    enum ContentChunkType {
        TEXT, REASONING
    }


    public DefaultUIMessageStream() {
        this(new RandomIdGenerator());
    }

    public DefaultUIMessageStream(IdGenerator idGenerator) {
        Assert.notNull(idGenerator, "IdGenerator must not be null");
        this.idGenerator = idGenerator;
        this.sink = Sinks.many().multicast().onBackpressureBuffer();
    }

    /**
     * Data chunks go straight to the sink, so they interleave with merge output in emission order.
     */
    @Override
    public void write(DataMessageChunk<?> chunk) {
        this.sink.tryEmitNext(chunk);
    }

    /**
     * Emits a start chunk, the chunks of every streamed response, a text end for a block left
     * open, and a finish chunk, in that order, then completes the sink. takeUntil still passes on
     * the response that arrives after aborted is set and then stops. On an upstream error an error
     * chunk with the error message is pushed first; concat then stops, so no closing text end or
     * finish chunk follows and the sink ends with the error.
     */
    @Override
    public void merge(Flux<ChatClientResponse> stream) {
        Flux.concat(
                Mono.just(new StartMessageChunk(idGenerator.generateId())),
                stream
                    .takeUntil(x -> aborted.get())
                    .flatMap(response -> buildMessageChunkStream(Mono.just(response)))
                    .doOnError(error -> {
                            ErrorMessageChunk errorMessageChunk = new ErrorMessageChunk();
                            errorMessageChunk.setErrorText(error.getMessage());
                            sink.tryEmitNext(errorMessageChunk);
                    }),
                // A text block still open when the stream ends is closed before the finish chunk.
                Mono.defer(() -> chunkType.compareAndSet(ContentChunkType.TEXT, null)
                    ? Mono.<MessageChunk>just(new TextEndMessageChunk(messageId.get())) : Mono.empty()),
                Mono.just(new FinishMessageChunk())
            )
            .doOnNext(this.sink::tryEmitNext)
            .doOnError(this.sink::tryEmitError)
            .doOnComplete(this.sink::tryEmitComplete)
            .subscribe();
    }

    /**
     * Emits start, the chunks of the one response, then finish; chunkType and messageId are left
     * alone, and an error reaches the sink with no error chunk before it.
     */
    @Override
    public void merge(Mono<ChatClientResponse> response) {
        Flux.concat(
                Mono.just(new StartMessageChunk(idGenerator.generateId())),
                buildMessageChunk(response),
                Mono.just(new FinishMessageChunk())
            )
            .doOnNext(this.sink::tryEmitNext)
            .doOnError(this.sink::tryEmitError)
            .doOnComplete(this.sink::tryEmitComplete)
            .subscribe();
    }

    /**
     * A response with no result yields no chunks, because mapNotNull drops the null list.
     */
    private Flux<MessageChunk> buildMessageChunk(Mono<ChatClientResponse> response) {
        return response
            .map(ChatClientResponse::chatResponse)
            .mapNotNull(this::convertToMessageChunk)
            .flatMapIterable(x -> x);
    }

    /**
     * Builds whole blocks from one response: an optional reasoning start, delta and end, then text
     * start, delta and end when the remaining text is not blank. For example,
     * "<think>plan</think>Answer" gives reasoning delta "plan" and text delta "Answer", while a
     * bare "<think>" gives a reasoning block whose delta is null and no text block. Non-assistant
     * output gives an empty list.
     */
    @Nullable
    private List<MessageChunk> convertToMessageChunk(ChatResponse chatResponse) {
        Generation result = chatResponse.getResult();
        if (Objects.isNull(result)) {
            return null;
        }
        AssistantMessage output = result.getOutput();
        Map<String, Object> metadata = output.getMetadata();
        // getOrDefault evaluates its default first, so an id is generated even when the metadata
        // already has one.
        String id = metadata.getOrDefault("id", idGenerator.generateId()).toString();
        List<MessageChunk> messageChunks = new LinkedList<>();
        if (output.getMessageType().equals(MessageType.ASSISTANT)) {
            String textContent = output.getText();
            if (isReasoningContentStart(result)
                || (textContent != null && textContent.contains("<think>") && textContent.contains("</think>"))) {
                messageChunks.add(new ReasoningStartMessageChunk(id));
                // DeepSeek output carries reasoning in its own field, so its text is left as is
                // and may still form a text block after the reasoning.
                if (output instanceof DeepSeekAssistantMessage) {
                    messageChunks.add(new ReasoningDeltaMessageChunk(id, ((DeepSeekAssistantMessage) output).getReasoningContent()));
                } else {
                    String reasoningContent = null;
                    if (textContent != null && textContent.contains("</think>")) {
                        // The text between the tags is the reasoning; the tag block is removed
                        // from the text.
                        int start = textContent.indexOf("<think>");
                        int end = textContent.indexOf("</think>");
                        reasoningContent = textContent.substring(start + "<think>".length(), end).trim();
                        textContent = textContent.substring(0, start) + textContent.substring(end + "</think>".length());
                    } else {
                        // the bare "<think>" marker carries no text of its own
                        textContent = null;
                    }
                    messageChunks.add(new ReasoningDeltaMessageChunk(id, reasoningContent));
                }
                messageChunks.add(new ReasoningEndMessageChunk(id));
            }
            if (StringUtils.isNotBlank(textContent)) {
                messageChunks.add(new TextStartMessageChunk(id));
                messageChunks.add(new TextDeltaMessageChunk(id, textContent));
                messageChunks.add(new TextEndMessageChunk(id));
            }
        }
        return messageChunks;
    }

    /**
     * Per-response path of the streamed merge; unlike buildMessageChunk it reads and updates the
     * shared chunkType and messageId.
     */
    private Flux<MessageChunk> buildMessageChunkStream(Mono<ChatClientResponse> response) {
        return response
            .map(ChatClientResponse::chatResponse)
            .mapNotNull(this::convertToMessageChunkStream)
            .flatMapIterable(x -> x);
    }

    @Nullable
    private List<MessageChunk> convertToMessageChunkStream(ChatResponse chatResponse) {
        Generation result = chatResponse.getResult();
        if (Objects.isNull(result)) {
            return null;
        }
        AssistantMessage output = result.getOutput();
        Map<String, Object> metadata = output.getMetadata();

        // Only the first response with a result fixes messageId; ids in later metadata are
        // ignored, so every block of the reply shares one id.
        if (StringUtils.isBlank(messageId.get())) {
            String id = metadata.getOrDefault("id", idGenerator.generateId()).toString();
            messageId.set(id);
        }

        // Only assistant output yields chunks; the other types return null, which mapNotNull
        // drops.
        return switch (output.getMessageType()) {
            case USER, SYSTEM, TOOL -> null;
            case ASSISTANT -> convertToAssistantMessageChunk(result);
        };
    }

    /**
     * True for any non-null text, even an empty one, unless the response opens reasoning, so a
     * response never opens both blocks.
     */
    private boolean isTextContentStart(Generation generation) {
        AssistantMessage message = generation.getOutput();
        String text = message.getText();
        if (Objects.isNull(text)) {
            return false;
        }
        if (isReasoningContentStart(generation)) {
            return false;
        }
        return true;
    }

    /**
     * The marker check ignores case, so "<THINK>" also counts; for DeepSeek output any non-empty
     * reasoning field opens reasoning.
     */
    private boolean isReasoningContentStart(Generation generation) {
        AssistantMessage message = generation.getOutput();
        String text = message.getText();
        // 单独推送的 <think> 标记视为推理内容开始
        if ("<think>".equalsIgnoreCase(text)) {
            return true;
        }
        if (message instanceof DeepSeekAssistantMessage) {
            return StringUtils.isNotEmpty(((DeepSeekAssistantMessage)message).getReasoningContent());
        }
        return false;
    }

    private boolean isTextContentEnd(Generation generation) {
        if (!Objects.isNull(chunkType.get())
            && chunkType.get() == ContentChunkType.TEXT) {
            String finishReason = generation.getMetadata().getFinishReason();
            // A text block closes here only on a "stop" finish reason; with another finish reason,
            // or none, it stays open until the stream ends, where merge closes it.
            return "stop".equalsIgnoreCase(finishReason);
        }
        return false;
    }

    /**
     * Reasoning ends on a bare "</think>" in any case, or, for DeepSeek output, on the first
     * response whose reasoning field is empty; in the latter case the same response can then open
     * a text block.
     */
    private boolean isReasoningContentEnd(Generation generation) {
        if (!Objects.isNull(chunkType.get())
            && chunkType.get() == ContentChunkType.REASONING) {
            AssistantMessage message = generation.getOutput();
            String text = message.getText();
            // 单独推送的 </think> 标记视为推理内容结束
            if ("</think>".equalsIgnoreCase(text)) {
                return true;
            }
            if (message instanceof DeepSeekAssistantMessage) {
                return StringUtils.isEmpty(((DeepSeekAssistantMessage)message).getReasoningContent());
            }
            return false;
        }
        return false;
    }

    private String getReasoningContent(Generation generation) {
        AssistantMessage message = generation.getOutput();
        if (message instanceof DeepSeekAssistantMessage) {
            return ((DeepSeekAssistantMessage)message).getReasoningContent();
        }
        // For other models the text is the reasoning delta; the bare "<think>" marker is none.
        return "<think>".equalsIgnoreCase(message.getText()) ? null : message.getText();
    }

    /**
     * Applies one response to the open block in four steps: close reasoning, open a block if none
     * is open, emit the delta, close text. With responses "<think>", "step", "</think>", "Hi", "!"
     * and finish reason "stop" on the last, the output is reasoning start; reasoning delta "step";
     * reasoning end; text start and delta "Hi"; text delta "!" and text end.
     */
    private List<MessageChunk> convertToAssistantMessageChunk(Generation generation) {
        List<MessageChunk> chunks = new ArrayList<>();

        if (Objects.nonNull(chunkType.get()) && isReasoningContentEnd(generation)) {
            chunkType.set(null);
            chunks.add(new ReasoningEndMessageChunk(messageId.get()));
            // the bare closing marker carries no text of its own
            if ("</think>".equalsIgnoreCase(generation.getOutput().getText())) {
                return chunks;
            }
        }

        // Starts are checked only when no block is open, so a "<think>" arriving during a text
        // block is emitted as text.
        if (Objects.isNull(chunkType.get())) {
            if (isReasoningContentStart(generation)) {
                chunkType.set(ContentChunkType.REASONING);
                chunks.add(new ReasoningStartMessageChunk(messageId.get()));
            }
            if (isTextContentStart(generation)) {
                chunkType.set(ContentChunkType.TEXT);
                chunks.add(new TextStartMessageChunk(messageId.get()));
            }
        }

        AssistantMessage message = generation.getOutput();
        // case null lets a response that opened nothing pass, since a switch on a null enum
        // otherwise throws NullPointerException; blank deltas, whitespace-only ones included, are
        // not emitted.
        switch (chunkType.get()) {
            case null -> {}
            case TEXT -> {
                String text = message.getText();
                if (StringUtils.isNotBlank(text)) {
                    chunks.add(new TextDeltaMessageChunk(messageId.get(), text));
                }
            }
            case REASONING -> {
                String reasoningContent = getReasoningContent(generation);
                if (StringUtils.isNotBlank(reasoningContent)) {
                    chunks.add(new ReasoningDeltaMessageChunk(messageId.get(), reasoningContent));
                }
            }
        }

        // Runs after the delta step so the last text delta comes before its end chunk.
        if (Objects.nonNull(chunkType.get()) && isTextContentEnd(generation)) {
            chunkType.set(null);
            chunks.add(new TextEndMessageChunk(messageId.get()));
        }

        return chunks;
    }

    /**
     * Each call returns a new view of the same sink; cancelling any of them sets aborted.
     */
    @Override
    public Flux<MessageChunk> getMessageChunks() {
        return sink.asFlux().doOnCancel(() -> aborted.set(true));
    }
}
