/*
 * Supplies SiliconFlow builders through the hooks of AbstractOpenAiClientProvider. SiliconFlow is
 * treated as OpenAI-compatible, with a fixed endpoint. Only the token is read from the SiliconFlow
 * section of the plugin configuration, so the endpoint cannot be changed through settings. A
 * configuration update event calls the inherited populateApis.
 */
package run.halo.ai.providers.siliconflow;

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
import run.halo.ai.supplier.ProviderConfig.SiliconFlow;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

/**
 * SiliconFlowClient.
 */
@Component
@RequiredArgsConstructor
class SiliconFlowClient
    extends AbstractOpenAiClientProvider<ProviderConfig.SiliconFlow> {
    /**
     * Base URL used by both the chat/embedding and image builders. The default OpenAI request
     * paths are appended to it.
     */
    static final String DEFAULT_API_URL = "https://api.siliconflow.cn";

    private final ProviderConfigSupplier providerConfigSupplier;

    /**
     * Asynchronous when Spring async support is enabled, so the publisher of the update does not
     * block.
     */
    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        populateApis();
    }

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(SiliconFlow providerConfig) {
        // Ignores any URL the configuration might carry. Every request goes to the fixed base URL,
        // with the token as the API key.
        return OpenAiApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(providerConfig.getToken());
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(SiliconFlow providerConfig) {
        return OpenAiImageApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(providerConfig.getToken());
    }

    @Override
    protected Mono<SiliconFlow> getProviderConfig() {
        // Picks the SiliconFlow section. A null section makes map emit an error rather than a
        // value.
        return this.providerConfigSupplier.get()
            .map(ProviderConfig::getSiliconFlow);
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.SILICONFLOW;
    }
}
