/*
 * Holds an Ollama API client built from the current provider settings and hands out chat and
 * embedding models bound to it. The client is built at startup and rebuilt asynchronously after
 * each plugin configuration update. It is cleared when the settings lack a configured Ollama
 * section; in that case getChatModel returns null and getEmbeddingModel returns empty. Image
 * models are not offered and always throw.
 */
package run.halo.ai.providers.ollama;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.image.ImageModel;
import org.springframework.ai.ollama.OllamaChatModel;
import org.springframework.ai.ollama.OllamaEmbeddingModel;
import org.springframework.ai.ollama.api.OllamaApi;
import org.springframework.ai.ollama.api.OllamaEmbeddingOptions;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Slf4j
@Component
@RequiredArgsConstructor
class OllamaClient implements InitializingBean, AiClientProvider {

    private final ProviderConfigSupplier providerConfigSupplier;

    /**
     * Written by the startup and event paths and read by the model getters; null means Ollama is
     * unavailable. Each getter reads it once per call.
     */
    private final AtomicReference<OllamaApi> ollamaApiRef = new AtomicReference<>();

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        this.populateApi();
    }

    /**
     * Builds the client once dependencies are injected, so models are available before any
     * configuration event arrives.
     */
    @Override
    public void afterPropertiesSet() {
        this.populateApi();
    }

    private void populateApi() {
        // Waits up to ten seconds for the settings. An empty result, a missing Ollama section, or
        // one not marked configured all lead to the reset below.
        Optional<ProviderConfig.Ollama> ollamaConfig = providerConfigSupplier.get()
            .blockOptional(Duration.ofSeconds(10))
            .map(ProviderConfig::getOllama)
            .filter(ProviderConfig.Provider::isConfigured);

        if (ollamaConfig.isEmpty()) {
            log.info("Reset Ollama client due to missing configuration");
            ollamaApiRef.set(null);
            return;
        }

        var ollamaApi = OllamaApi.builder()
            .baseUrl(ollamaConfig.get().getBaseUrl())
            .webClientBuilder(AiClientProvider.webClientBuilder())
            .restClientBuilder(AiClientProvider.restClientBuilder())
            .build();
        // Each update swaps in a fresh client. Models are built per call, so calls after the swap
        // use the new base URL.
        ollamaApiRef.set(ollamaApi);
    }

    @Override
    public ChatModel getChatModel() {
        // Builds a new chat model on every call, or returns null when no client is set.
        return Optional.ofNullable(ollamaApiRef.get())
            .map(ollamaApi -> OllamaChatModel.builder()
                .ollamaApi(ollamaApi)
                .build())
            .orElse(null);
    }

    @Override
    public Optional<EmbeddingModel> getEmbeddingModel(Supplier<EmbeddingOptions> defaultOptionsSupplier) {
        // Read once, so a settings change clearing it cannot hand the builder null.
        var ollamaApi = ollamaApiRef.get();
        if (ollamaApi == null) {
            return Optional.empty();
        }
        // Ollama-specific options are used as they are; for other options only the model name is
        // copied into fresh Ollama options. A null supplier, or one returning null, leaves the
        // Optional empty, so the fallback below builds the model with library defaults.
        return Optional.ofNullable(defaultOptionsSupplier)
            .map(Supplier::get)
            .map(defaultOptions -> {
                if (defaultOptions instanceof OllamaEmbeddingOptions ollamaOptions) {
                    return ollamaOptions;
                }
                return OllamaEmbeddingOptions.builder()
                    .model(defaultOptions.getModel())
                    .build();
            })
            .map(ollamaOptions -> OllamaEmbeddingModel.builder()
                .ollamaApi(ollamaApi)
                .defaultOptions(ollamaOptions)
                .build())
            .or(() -> {
                // just build the model with default options
                return Optional.of(OllamaEmbeddingModel.builder()
                    .ollamaApi(ollamaApi)
                    .build());
            })
            .map(Function.identity());
    }

    @Override
    public ImageModel getImageModel() {
        // This provider has no image support, so callers must not route image requests here.
        throw new UnsupportedOperationException("Ollama does not support image model");
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.OLLAMA;
    }
}
