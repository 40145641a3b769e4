/*
 * Gives the shared OpenAI-style base provider builders that use a fixed base URL, this provider's
 * chat, embedding and image paths, and the configured token as API key. Settings come from the
 * Ernie section of the provider config, and any plugin settings change reruns the inherited
 * populateApis.
 */
package run.halo.ai.providers.ernie;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.OpenAiImageApi;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.ai.providers.AbstractOpenAiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
class ErnieAiClient extends AbstractOpenAiClientProvider<ProviderConfig.Ernie> {

    static final String DEFAULT_API_URL = "https://qianfan.baidubce.com";
    /**
     * The chat and embedding paths carry a v2 segment, while IMAGE_PATH has no version segment.
     */
    static final String CHAT_COMPLETION_PATH = "v2/chat/completions";
    static final String EMBEDDING_PATH = "/v2/embeddings";
    static final String IMAGE_PATH = "/images/generations";
    
    private final ProviderConfigSupplier providerConfigSupplier;

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // @Async keeps the publisher from waiting on the rebuild when async execution is enabled.
        populateApis();
    }

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(ProviderConfig.Ernie config) {
        return OpenAiApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(config.getToken())
            .completionsPath(CHAT_COMPLETION_PATH)
            .embeddingsPath(EMBEDDING_PATH);
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(
        ProviderConfig.Ernie config
    ) {
        return OpenAiImageApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(config.getToken())
            .imagesPath(IMAGE_PATH);
    }

    @Override
    protected Mono<ProviderConfig.Ernie> getProviderConfig() {
        // Reactor's map does not allow a null result, so a missing Ernie section surfaces as an
        // error, not an empty Mono.
        return providerConfigSupplier.get().map(ProviderConfig::getErnie);
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.ERNIE;
    }
}
