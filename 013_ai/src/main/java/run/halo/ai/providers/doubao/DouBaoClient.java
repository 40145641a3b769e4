/*
 * Gives the shared OpenAI-style base provider builders that use a fixed base URL, this provider's
 * own chat, embedding and image paths, and the configured token as key. Settings come from the
 * DouBao section of the provider config, and each plugin settings change reruns the inherited
 * populateApis.
 */
package run.halo.ai.providers.doubao;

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
class DouBaoClient extends AbstractOpenAiClientProvider<ProviderConfig.DouBao> {

    static final String DEFAULT_API_URL = "https://ark.cn-beijing.volces.com/api";
    /**
     * Appended to the base URL, which already ends in /api, so chat requests go to
     * /api/v3/chat/completions. The embedding and image paths follow the same pattern.
     */
    static final String CHAT_COMPLETION_PATH = "/v3/chat/completions";
    static final String EMBEDDING_PATH = "/v3/embeddings";
    static final String IMAGE_PATH = "/v3/images/generations";
    
    private final ProviderConfigSupplier providerConfigSupplier;

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        // @Async lets this run off the event publisher's thread when async execution is enabled.
        populateApis();
    }

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(ProviderConfig.DouBao config) {
        return OpenAiApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(config.getToken())
            .completionsPath(CHAT_COMPLETION_PATH)
            .embeddingsPath(EMBEDDING_PATH);
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(ProviderConfig.DouBao config) {
        return OpenAiImageApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(config.getToken())
            .imagesPath(IMAGE_PATH);
    }

    @Override
    protected Mono<ProviderConfig.DouBao> getProviderConfig() {
        // A null DouBao section becomes an error signal, because Reactor's map does not accept
        // null results.
        return providerConfigSupplier.get().map(ProviderConfig::getDoubao);
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.DOUBAO;
    }
}
