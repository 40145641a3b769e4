/*
 * Supplies builders for any OpenAI-compatible service whose address the user configures, through
 * the hooks of AbstractOpenAiClientProvider. Both the base URL and the token come from the
 * OpenAILike section of the plugin configuration. A configuration update event calls the inherited
 * populateApis.
 */
package run.halo.ai.providers.openailike;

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
import run.halo.ai.supplier.ProviderConfig.OpenAILike;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

/**
 * OpenAiLikeClient.
 */
@Component
@RequiredArgsConstructor
class OpenAiLikeClient
    extends AbstractOpenAiClientProvider<ProviderConfig.OpenAILike> {
    private final ProviderConfigSupplier providerConfigSupplier;

    /**
     * Runs when the plugin configuration changes. It does so asynchronously if Spring async
     * support is enabled.
     */
    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        populateApis();
    }

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(OpenAILike providerConfig) {
        // The base URL comes from configuration, unlike the fixed-URL providers. The default
        // OpenAI paths are appended to it.
        return OpenAiApi.builder()
            .baseUrl(providerConfig.getBaseUrl())
            .apiKey(providerConfig.getToken());
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(OpenAILike providerConfig) {
        // Same base URL and token as the chat API, so both APIs target the one configured service.
        return OpenAiImageApi.builder()
            .baseUrl(providerConfig.getBaseUrl())
            .apiKey(providerConfig.getToken());
    }

    @Override
    protected Mono<OpenAILike> getProviderConfig() {
        // Emits the OpenAILike section of each supplied configuration. A null section becomes an
        // error signal from map.
        return this.providerConfigSupplier.get()
            .map(ProviderConfig::getOpenAILike);
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.OPENAILIKE;
    }
}
