/*
 * Keeps one chat-and-embedding API and one image API for a provider, built from the provider's
 * settings, and hands out models made from whichever APIs are current. Subclasses supply the
 * settings and the two builders. populateApis reads the settings, blocking, and either sets both
 * APIs or clears both; it runs once at bean start and again whenever it is called later. The model
 * getters read the references on each call, so a model already handed out keeps the API it was
 * built with after a later refresh.
 */
package run.halo.ai.providers;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.document.MetadataMode;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.image.ImageModel;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.openai.OpenAiEmbeddingOptions;
import org.springframework.ai.openai.OpenAiImageModel;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.openai.api.OpenAiImageApi;
import org.springframework.beans.factory.InitializingBean;

import reactor.core.publisher.Mono;

import run.halo.ai.supplier.ProviderConfig;

/**
 * A provider that speaks the OpenAI API: its chat, embedding and image APIs are built from its
 * settings at start and again by {@link #populateApis()} when the settings change, and dropped
 * while the provider is not configured.
 *
 * @param <C> the provider's settings section
 */
@Slf4j
public abstract class AbstractOpenAiClientProvider<C extends ProviderConfig.Provider>
    implements AiClientProvider, InitializingBean {

    /**
     * Shared by the chat and embedding models; null while the provider is not configured.
     */
    private final AtomicReference<OpenAiApi> openAiApiRef = new AtomicReference<>();

    private final AtomicReference<OpenAiImageApi> openAiImageApiRef = new AtomicReference<>();

    /**
     * Called only with a settings section whose isConfigured is true.
     */
    protected abstract OpenAiApi.Builder openAiApiBuilder(C providerConfig);

    protected abstract OpenAiImageApi.Builder openAiImageApiBuilder(C providerConfig);

    protected abstract Mono<C> getProviderConfig();

    @Override
    public void afterPropertiesSet() {
        populateApis();
    }

    protected void populateApis() {
        // Waits at most ten seconds, and Reactor's blockOptional throws if nothing arrives in
        // time; an empty result counts as unconfigured.
        Optional<C> config = getProviderConfig()
            .blockOptional(Duration.ofSeconds(10))
            .filter(ProviderConfig.Provider::isConfigured);
        if (config.isEmpty()) {
            log.info("Reset {} client due to missing configuration", getProviderType());
            openAiApiRef.set(null);
            openAiImageApiRef.set(null);
            return;
        }
        openAiApiRef.set(openAiApiBuilder(config.get()).build());
        openAiImageApiRef.set(openAiImageApiBuilder(config.get()).build());
    }

    @Override
    public ChatModel getChatModel() {
        // Wraps the current API in a new chat model on every call, and returns null rather than
        // throwing when the provider is unconfigured.
        return Optional.ofNullable(openAiApiRef.get())
            .map(api -> OpenAiChatModel.builder().openAiApi(api).build())
            .orElse(null);
    }

    @Override
    public Optional<EmbeddingModel> getEmbeddingModel(
        Supplier<EmbeddingOptions> defaultOptionsSupplier) {
        var api = openAiApiRef.get();
        if (api == null) {
            return Optional.empty();
        }
        var options = OpenAiEmbeddingOptions.builder();
        // Without a supplier, or when it yields null, the model and dimensions stay unset in the
        // options.
        var defaults = defaultOptionsSupplier != null ? defaultOptionsSupplier.get() : null;
        if (defaults != null) {
            options.model(defaults.getModel()).dimensions(defaults.getDimensions());
        }
        return Optional.of(new OpenAiEmbeddingModel(api, MetadataMode.EMBED, options.build()));
    }

    @Override
    public ImageModel getImageModel() {
        return Optional.ofNullable(openAiImageApiRef.get()).map(OpenAiImageModel::new).orElse(null);
    }
}
