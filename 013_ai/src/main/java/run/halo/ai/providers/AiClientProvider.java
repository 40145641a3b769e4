package run.halo.ai.providers;

import org.springframework.ai.chat.client.ChatClient;

/**
 * Implemented per provider; getProviderType is the key AiClientGetter matches on.
 */
public interface AiClientProvider {

    ChatClient getChatClient();

    AiProviderType getProviderType();
}
