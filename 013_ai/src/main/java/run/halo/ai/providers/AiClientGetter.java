/*
 * Finds the AiClientProvider beans registered in Spring by provider type or name and hands out
 * their chat clients, chat models and embedding models. The strict lookups throw
 * ServerWebInputException when no loaded provider matches. A name missing from AiProviderType
 * fails even earlier, with IllegalArgumentException from fromProviderName. The Optional lookups
 * turn both an unknown name and a missing bean into empty instead. Providers are streamed afresh
 * from the ObjectProvider on each call, so the class holds no state of its own.
 */
package run.halo.ai.providers;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

@Component
@RequiredArgsConstructor
public class AiClientGetter {

    /**
     * Spring's lazy view of all AiClientProvider beans; each lookup streams it again, so providers
     * added or missing at runtime are seen per call.
     */
    private final ObjectProvider<AiClientProvider> aiClientProviders;


    public AiClientProvider getAiClientProvider(AiProviderType type) {
        // If several beans report the same type, findAny may return any one of them.
        Optional<AiClientProvider> providerOptional = aiClientProviders.stream()
            .filter(aiClientProvider -> aiClientProvider.getProviderType() == type)
            .findAny();
        return providerOptional.orElseThrow(() -> new ServerWebInputException("提供商不支持或未配置"));
    }

    public AiClientProvider getAiClientProvider(String providerName) {
        AiProviderType type = AiProviderType.fromProviderName(providerName);
        return getAiClientProvider(type);
    }

    /**
     * The provider of that name, empty when the name is unknown or the provider is not loaded.
     */
    public Optional<AiClientProvider> getOptionalAiClientProvider(String providerName) {
        // Matches names case-insensitively, so "OpenAI" finds OPENAI; unlike fromProviderName, an
        // unknown name yields empty instead of throwing.
        return Arrays.stream(AiProviderType.values())
            .filter(type -> type.getProviderName().equalsIgnoreCase(providerName))
            .findFirst()
            .flatMap(type -> aiClientProviders.stream()
                .filter(aiClientProvider -> aiClientProvider.getProviderType() == type)
                .findAny());
    }

    public ChatModel getChatModel(String providerName) {
        // Passes a null chat model through, whereas getChatClient refuses it.
        return getAiClientProvider(providerName).getChatModel();
    }

    public Optional<EmbeddingModel> getOptionalEmbeddingModel(String providerName,
        Supplier<EmbeddingOptions> defaultOptionsSupplier) {
        return getOptionalAiClientProvider(providerName)
            .flatMap(provider -> provider.getEmbeddingModel(defaultOptionsSupplier));
    }

    public ChatClient getChatClient(AiProviderType type) {
        AiClientProvider provider = getAiClientProvider(type);
        // The provider's default getChatClient throws ServerWebInputException when its chat model
        // is null.
        return provider.getChatClient();
    }

    public ChatClient getChatClient(String providerName) {
        AiProviderType type = AiProviderType.fromProviderName(providerName);
        return getChatClient(type);
    }
}
