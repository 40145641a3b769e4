/*
 * Gives the shared OpenAI-style base provider its chat and image API builders, both aimed at a
 * fixed base URL with the configured token as API key and an APP-Code header. Settings come from
 * the AiHubMix section of the shared provider config, and a plugin settings change reruns the
 * inherited populateApis.
 */
package run.halo.ai.providers.aihubmix;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.OpenAiImageApi;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.ai.providers.AbstractOpenAiClientProvider;
import run.halo.ai.providers.AiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

@Component
@RequiredArgsConstructor
class AIHubMixClient extends AbstractOpenAiClientProvider<ProviderConfig.AiHubMix> {

    static final String DEFAULT_API_URL = "https://aihubmix.com";
    /**
     * Sent as the APP-Code header value on both the chat and the image builders.
     */
    static final String AIHUBMIX_APP_CODE = "YOUR_APP_CODE";
    private final ProviderConfigSupplier providerConfigSupplier;

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(ProviderConfig.AiHubMix config) {
        // A new header set on each call, so two builders never share one mutable HttpHeaders.
        var headers = new HttpHeaders();
        headers.add("APP-Code", AIHUBMIX_APP_CODE);
        return OpenAiApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(config.getToken())
            .webClientBuilder(AiClientProvider.webClientBuilder())
            .restClientBuilder(AiClientProvider.restClientBuilder())
            .headers(headers);
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(
        ProviderConfig.AiHubMix config
    ) {
        var headers = new HttpHeaders();
        headers.add("APP-Code", AIHUBMIX_APP_CODE);
        return OpenAiImageApi.builder()
            .baseUrl(DEFAULT_API_URL)
            .apiKey(config.getToken())
            .headers(headers);
    }

    @Override
    protected Mono<ProviderConfig.AiHubMix> getProviderConfig() {
        // Reactor's map does not accept a null result, so a missing AiHubMix section arrives as an
        // error signal, not an empty Mono.
        return providerConfigSupplier.get().map(ProviderConfig::getAiHubMix);
    }

    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        populateApis();
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.AIHUBMIX;
    }
}
