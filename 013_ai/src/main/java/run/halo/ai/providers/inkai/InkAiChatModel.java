package run.halo.ai.providers.inkai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;

import reactor.core.publisher.Flux;

/**
 * Chat model wrapper around InkAiApi.
 */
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

    @Override
    public ChatResponse call(Prompt prompt) {
        // Returns null for every prompt; callers of call() must handle it.
        return null;
    }

    @Override
    public Flux<ChatResponse> stream(Prompt prompt) {
        // streaming is not implemented, nothing is emitted
        return Flux.empty();
    }

    public static final class Builder {

        private InkAiApi inkAiApi;

        /**
         * Private, so new builders come from InkAiChatModel.builder() or the copy constructor.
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
