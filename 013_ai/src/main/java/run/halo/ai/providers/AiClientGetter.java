package run.halo.ai.providers;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

/**
 * Resolves the chat client for a provider from every AiClientProvider bean in the context.
 */
@Component
@RequiredArgsConstructor
public class AiClientGetter {

    private final ObjectProvider<AiClientProvider> aiClientProviders;


    /**
     * If no bean reports the given type, this throws ServerWebInputException, so callers get an
     * input error. findAny means only one bean per type is expected.
     */
    public AiClientProvider getAiClientProvider(AiProviderType type) {
        Optional<AiClientProvider> providerOptional = aiClientProviders.stream()
            .filter(aiClientProvider -> aiClientProvider.getProviderType() == type)
            .findAny();
        return providerOptional.orElseThrow(() -> new ServerWebInputException("提供商不支持或未配置"));
    }

    /**
     * An unknown name fails earlier, with IllegalArgumentException from fromProviderName.
     */
    public AiClientProvider getAiClientProvider(String providerName) {
        AiProviderType type = AiProviderType.fromProviderName(providerName);
        return getAiClientProvider(type);
    }

    /**
     * This may return null when the provider bean exists but its client was never built.
     */
    public ChatClient getChatClient(AiProviderType type) {
        AiClientProvider provider = getAiClientProvider(type);
        return provider.getChatClient();
    }

    public ChatClient getChatClient(String providerName) {
        AiProviderType type = AiProviderType.fromProviderName(providerName);
        return getChatClient(type);
    }
}
