/*
 * Supplies the OpenAI-specific pieces that AbstractOpenAiClientProvider asks for. The OpenAI
 * section of the plugin configuration comes from ProviderConfigSupplier. From it, the token feeds
 * the chat/embedding API builder and the image API builder. Proxy-aware HTTP client builders from
 * ProxyWebClient are attached when they exist. A plugin configuration update triggers the
 * inherited populateApis.
 */
package run.halo.ai.providers.openai;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.OpenAiImageApi;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.ai.ProxyWebClient;
import run.halo.ai.providers.AbstractOpenAiClientProvider;
import run.halo.ai.providers.AiProviderType;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfig.OpenAi;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.app.plugin.PluginConfigUpdatedEvent;

/**
 * OpenAiClient.
 */
@Component
@RequiredArgsConstructor
class OpenAiClient
    extends AbstractOpenAiClientProvider<ProviderConfig.OpenAi> {
    private final ProviderConfigSupplier providerConfigSupplier;

    /**
     * Source of proxy-configured WebClient and RestClient builders. Either getter may return null.
     */
    private final ProxyWebClient proxyWebClient;

    /**
     * With Spring async support enabled, the event publisher does not wait for populateApis to
     * finish.
     */
    @Async
    @EventListener(PluginConfigUpdatedEvent.class)
    void onPluginConfigUpdatedEvent() {
        populateApis();
    }

    @Override
    protected OpenAiApi.Builder openAiApiBuilder(OpenAi providerConfig) {
        var builder = OpenAiApi.builder().apiKey(providerConfig.getToken());
        var webClientBuilder = proxyWebClient.getWebClientBuilder();
        // When no proxy builder is available, the Spring AI builder keeps its own default client.
        // No base URL is set here, so its default endpoint is used too.
        if (webClientBuilder != null) {
            builder.webClientBuilder(webClientBuilder);
        }
        var restClientBuilder = proxyWebClient.getRestClientBuilder();
        if (restClientBuilder != null) {
            builder.restClientBuilder(restClientBuilder);
        }
        return builder;
    }

    @Override
    protected OpenAiImageApi.Builder openAiImageApiBuilder(OpenAi providerConfig) {
        var builder = OpenAiImageApi.builder().apiKey(providerConfig.getToken());
        // Only the blocking RestClient builder is passed to the image API. The WebClient builder
        // is not used for images.
        var restClientBuilder = proxyWebClient.getRestClientBuilder();
        if (restClientBuilder != null) {
            builder.restClientBuilder(restClientBuilder);
        }
        return builder;
    }

    @Override
    protected Mono<OpenAi> getProviderConfig() {
        // Narrows the whole configuration to its OpenAI section. If that section is null,
        // Reactor's map signals an error instead of emitting.
        return this.providerConfigSupplier.get()
            .map(ProviderConfig::getOpenAI);
    }

    @Override
    public AiProviderType getProviderType() {
        return AiProviderType.OPENAI;
    }
}
