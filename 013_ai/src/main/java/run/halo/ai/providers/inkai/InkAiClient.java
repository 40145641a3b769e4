/*
 * Builds a Spring AI ChatClient from the InkAI section of the provider config, at bean start-up
 * and again after each plugin settings change, and keeps it in an AtomicReference. The build chain
 * copies credentials into aws.* system properties, builds an InkAiApi (which copies them again),
 * wraps it in an InkAiChatModel and then in a ChatClient. Any error along the way is logged and
 * turned into an empty result. Only getChatClient serves callers; the chat, embedding and image
 * model getters throw.
 */
package run.halo.ai.providers.inkai;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.image.ImageModel;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
public class InkAiClient implements InitializingBean, AiClientProvider {

    private static final Logger logger =
        LoggerFactory.getLogger(InkAiClient.class);

    private final ProviderConfigSupplier providerConfigSupplier;

    private final AtomicReference<ChatClient> chatClientRef =
        new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // blockOptional has no timeout. An empty result, from a missing section or a failed build,
        // clears the reference so a removed config stops being served.
        var webClientOptional = createWebClient().blockOptional();
        webClientOptional.ifPresentOrElse(
            chatClientRef::set,
            () -> chatClientRef.set(null)
        );
    }

    @Override
    public void afterPropertiesSet() {
        // Start-up also waits without a timeout. An empty result here leaves the reference null,
        // which has the same effect as clearing it.
        var clientOpt = createWebClient().blockOptional();
        clientOpt.ifPresent(chatClientRef::set);
    }

    private Mono<ChatClient> createWebClient() {
        // mapNotNull turns a missing InkAI section into an empty Mono rather than an error.
        return providerConfigSupplier.get().mapNotNull(ProviderConfig::getInkAI)
            .flatMap(inkAIProviderConfig -> {

                var acccessKey = inkAIProviderConfig.getAccessKey();
                var secretKey = inkAIProviderConfig.getSecretKey();

                // When only the session token is blank, the aws.sessionToken value from an earlier
                // config stays set.
                if (StringUtils.isNotBlank(acccessKey)
                    && StringUtils.isNotBlank(secretKey)) {
                    System.setProperty("aws.accessKeyId", acccessKey);
                    System.setProperty("aws.secretKey", secretKey);
                }

                var sessionToken = inkAIProviderConfig.getSessionToken();
                if (StringUtils.isNotBlank(sessionToken)) {
                    System.setProperty("aws.sessionToken", sessionToken);
                }

                return Mono.just(inkAIProviderConfig);
            }).map(openAiConfig -> {
                // endpoint and region go through the builder's hasText checks. A blank value
                // throws inside this map and is caught by onErrorResume below.
                return InkAiApi.builder()
                    .endpoint(openAiConfig.getEndpoint())
                    .region(openAiConfig.getRegion())
                    .accessKey(openAiConfig.getAccessKey())
                    .secretKey(openAiConfig.getSecretKey())
                    .sessionToken(openAiConfig.getSessionToken())
                    .build();
            })
            .map(inkAiApi -> {
                return InkAiChatModel.builder()
                    .inkAiApi(inkAiApi)
                    .build();
            })
            .map(inkAiChatModel -> {
                return ChatClient.builder(inkAiChatModel).build();
            })
            .onErrorResume(error -> {
                logger.error(
                    "Failed to create InkAI ChatClient: {}",
                    error.getMessage()
                );
                return Mono.empty();
            });
    }

    @Override
    public ChatClient getChatClient() {
        // Null when nothing is configured or the last build failed, so callers must check for
        // null.
        return chatClientRef.get();
    }

    @Override
    public ChatModel getChatModel() {
        // Callers need getChatClient; this getter always throws.
        throw new UnsupportedOperationException(
            "InkAI ChatModel is not supported yet."
        );
    }

    @Override
    public Optional<EmbeddingModel> getEmbeddingModel(Supplier<EmbeddingOptions> defaultOptionsSupplier) {
        throw new UnsupportedOperationException(
            "InkAI EmbeddingModel is not supported yet."
        );
    }

    @Override
    public ImageModel getImageModel() {
        throw new UnsupportedOperationException(
            "InkAI ImageModel is not supported yet."
        );
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.INKAI;
    }
}
