package run.halo.ai.providers;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.image.ImageModel;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.RestClient;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebInputException;

public interface AiClientProvider {

    /**
     * A chat client over {@link #getChatModel()}; a provider without a chat model (not configured
     * or turned off) is refused as an input error.
     */
    default ChatClient getChatClient() {
        ChatModel chatModel = getChatModel();
        if (chatModel == null) {
            throw new ServerWebInputException("提供商不支持或未配置");
        }
        return ChatClient.builder(chatModel).build();
    }

    /**
     * The provider's chat model, or {@code null} while it is not configured.
     */
    ChatModel getChatModel();

    /**
     * The provider's embedding model with the given default options, empty while not configured.
     */
    Optional<EmbeddingModel> getEmbeddingModel(Supplier<EmbeddingOptions> defaultOptionsSupplier);

    ImageModel getImageModel();

    AiProviderType getProviderType();

    /**
     * The builder the providers' reactive HTTP clients start from.
     */
    static WebClient.Builder webClientBuilder() {
        return WebClient.builder();
    }

    /**
     * The builder the providers' blocking HTTP clients start from; model answers may take long, so
     * reads wait up to five minutes.
     */
    static RestClient.Builder restClientBuilder() {
        var requestFactory = new JdkClientHttpRequestFactory();
        requestFactory.setReadTimeout(Duration.ofMinutes(5));
        return RestClient.builder().requestFactory(requestFactory);
    }
}
