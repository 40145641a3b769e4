/*
 * Keeps one DeepSeekApi in an AtomicReference and builds it from the DeepSeek section of the
 * provider config, once at bean start-up and again after every plugin settings change. When that
 * section is missing or not configured, the reference is cleared and getChatModel returns null. A
 * failed build leaves the previous value in place. Each getChatModel call wraps the current API in
 * a new chat model, while the embedding and image getters always throw.
 */
package run.halo.ai.providers.deepseek;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.deepseek.DeepSeekChatModel;
import org.springframework.ai.deepseek.api.DeepSeekApi;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.image.ImageModel;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
class DeepSeekClient implements InitializingBean, AiClientProvider {

    static final String DEFAULT_API_URL = "https://api.deepseek.com";
    private static final Logger logger = LoggerFactory.getLogger(DeepSeekClient.class);
    private final ProviderConfigSupplier providerConfigSupplier;
    /**
     * The event thread writes this and callers of getChatModel read it; AtomicReference makes each
     * swap visible to readers at once.
     */
    private final AtomicReference<DeepSeekApi> deepSeekApiRef = new AtomicReference<>();
    
    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        createClient();
    }

    @Override
    public void afterPropertiesSet() {
        createClient();
    }

    private void createClient() {
        // Waits up to ten seconds for the config, and a timeout throws from blockOptional outside
        // the try below. Optional.map turns a null DeepSeek section into empty, the same outcome
        // as isConfigured returning false.
        Optional<ProviderConfig.DeepSeek> deepSeekConfig = providerConfigSupplier.get()
            .blockOptional(Duration.ofSeconds(10))
            .map(ProviderConfig::getDeepseek)
            .filter(ProviderConfig.DeepSeek::isConfigured);
        
        if (deepSeekConfig.isEmpty()) {
            logger.warn("DeepSeek provider is not configured");
            // Clearing instead of keeping the old API means a token removed from settings stops
            // being used.
            deepSeekApiRef.set(null);
            return;
        }

        try {
            DeepSeekApi deepSeekApi = DeepSeekApi.builder()
                    .baseUrl(DEFAULT_API_URL)
                .apiKey(deepSeekConfig.get().getToken())
                .webClientBuilder(AiClientProvider.webClientBuilder())
                .restClientBuilder(AiClientProvider.restClientBuilder())
                .build();
            deepSeekApiRef.set(deepSeekApi);
        } catch (Exception error) {
            // Only the message is logged. The reference keeps whatever it held before, which may
            // be an older API or null.
            logger.error("Failed to create DeepSeek ChatClient {}", error.getMessage());
        }
    }

    @Override
    public ChatModel getChatModel() {
        // Builds a new chat model over the current API on every call. The result is null when no
        // API is set, so callers must check for null.
        return Optional.ofNullable(deepSeekApiRef.get())
            .map(deepSeekApi -> DeepSeekChatModel.builder()
                .deepSeekApi(deepSeekApi)
                .build())
            .orElse(null);
    }

    @Override
    public Optional<EmbeddingModel> getEmbeddingModel(Supplier<EmbeddingOptions> defaultOptionsSupplier) {
        throw new UnsupportedOperationException(
            "DeepSeek does not support embedding model"
        );
    }

    @Override
    public ImageModel getImageModel() {
        throw new UnsupportedOperationException(
            "DeepSeek does not support image model"
        );
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.DEEPSEEK;
    }
}
