/*
 * Supplies ZhiPu builders through the hooks of AbstractOpenAiClientProvider. The host is fixed,
 * and the default OpenAI request paths are replaced with ZhiPu's versioned ones. Only the token
 * comes from the ZhiPu section of the plugin configuration. A configuration update event calls the
 * inherited populateApis.
 */
package run.halo.ai.providers.zhipu;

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
import run.halo.ai.supplier.ProviderConfig.ZhiPu;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

/**
 * ZhiPu AI client using the OpenAI compatible API with custom paths.
 */
@Component
@RequiredArgsConstructor
class ZhiPuAiClient extends AbstractOpenAiClientProvider<ProviderConfig.ZhiPu> {

    /**
     * The base URL already ends in its own prefix segment, so the paths below start after it. For
     * example, chat requests go to this URL followed by the completions path.
     */
    static final String DEFAULT_API_URL = "https://open.bigmodel.cn/api";
    /**
     * Replaces the default OpenAI completions path. Without it, requests would use the OpenAI path
     * layout under this host.
     */
    static final String CHAT_COMPLETION_PATH = "/paas/v4/chat/completions";
    static final String EMBEDDING_PATH = "/paas/v4/embeddings";
    /**
     * Used only by the image builder. The chat builder sets the completion and embedding paths.
     */
    static final String IMAGE_PATH = "/paas/v4/images/generations";

    private final ProviderConfigSupplier providerConfigSupplier;

    /**
     * When Spring async support is enabled, populateApis runs without blocking the publisher of
     * the event.
     */
    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        populateApis();
    }

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(ZhiPu providerConfig) {
        // Chat and embedding requests share the fixed host and the token, and each gets its own
        // ZhiPu path.
        return OpenAiApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(providerConfig.getToken())
            .completionsPath(CHAT_COMPLETION_PATH)
            .embeddingsPath(EMBEDDING_PATH);
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(ZhiPu providerConfig) {
        return OpenAiImageApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(providerConfig.getToken())
            .imagesPath(IMAGE_PATH);
    }

    @Override
    protected Mono<ZhiPu> getProviderConfig() {
        // Selects the ZhiPu section through getZhiPuAI. A null result turns into an error signal
        // from map.
        return this.providerConfigSupplier.get()
            .map(ProviderConfig::getZhiPuAI);
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.ZHIPU;
    }
}
