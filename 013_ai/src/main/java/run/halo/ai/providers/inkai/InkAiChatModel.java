/*
 * Adapts InkAiApi to Spring AI's ChatModel. stream turns a Prompt into an InkAI ChatRequest and
 * returns the chat stream, and call collects that stream into one text. Paraphrase and translate
 * are never reached from here.
 */
package run.halo.ai.providers.inkai;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

import run.halo.ai.providers.inkai.api.ChatRole;
import run.halo.ai.providers.inkai.api.chat.ChatRequest;

public class InkAiChatModel implements ChatModel {

    private static final Logger logger =
        LoggerFactory.getLogger(InkAiChatModel.class);

    private final InkAiApi inkAiApi;

    public static Builder builder() {
        return new Builder();
    }

    public InkAiChatModel(InkAiApi inkAiApi) {
        this.inkAiApi = inkAiApi;
    }

    /**
     * Streams the answer and joins its pieces into one response.
     */
    @Override
    public ChatResponse call(Prompt prompt) {
        // block() has no timeout, so call waits until [DONE] or an error arrives. An empty stream
        // gives an empty string, because joining an empty sequence yields "".
        var text = stream(prompt)
            .map(response -> response.getResult().getOutput().getText())
            .collect(Collectors.joining())
            .block();
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text))));
    }

    /**
     * Sends the prompt as an InkAI chat: system messages joined into the system text, the last
     * user message as the content and the turns before it as messages. The signed request blocks,
     * so it runs on a worker thread.
     */
    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        var request = new ChatRequest();
        var turns = new ArrayList<ChatRequest.Message>();
        var system = new StringBuilder();
        for (Message message : prompt.getInstructions()) {
            switch (message.getMessageType()) {
                // Each system text is followed by a newline, so "A" and "B" become "A\nB\n".
                case SYSTEM -> system.append(message.getText()).append('\n');
                case USER -> turns.add(new ChatRequest.Message(ChatRole.HUMAN, message.getText()));
                case ASSISTANT -> turns.add(new ChatRequest.Message(ChatRole.ASSISTANT, message.getText()));
                // Message types other than system, user and assistant are dropped.
                default -> { }
            }
        }
        // Example: [user "hi", assistant "hello", user "more"] gives content "more" and messages
        // [HUMAN "hi", ASSISTANT "hello"]. If the last turn is an assistant message, content stays
        // unset and every turn is sent as a message.
        if (!turns.isEmpty() && turns.get(turns.size() - 1).role() == ChatRole.HUMAN) {
            request.setContent(turns.remove(turns.size() - 1).content());
        }
        request.setSystem(system.toString());
        request.setMessages(turns);
        // defer is needed because createChatStream makes the HTTP call as soon as it is invoked.
        // With defer, that blocking work happens on subscription, on a boundedElastic thread.
        return Flux.defer(() -> inkAiApi.createChatStream(request))
            .subscribeOn(Schedulers.boundedElastic());
    }

    public static final class Builder {

        private InkAiApi inkAiApi;

        /**
         * Private, so builder() is the only way to get an empty Builder.
         */
        private Builder() {
        }

        public Builder(InkAiChatModel model) {
            this.inkAiApi = model.inkAiApi;
        }

        public Builder inkAiApi(InkAiApi inkAiApi) {
            this.inkAiApi = inkAiApi;
            return this;
        }

        public InkAiChatModel build() {
            return new InkAiChatModel(inkAiApi);
        }

    }
}
