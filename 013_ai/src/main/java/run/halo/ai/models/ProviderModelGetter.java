/*
 * Resolves a ProviderModel bean by name. It streams every registered ProviderModel, matches
 * getProviderName without regard to case, and throws an input error when none matches, which
 * includes a null name. If two beans share a name, either may be returned.
 */
package run.halo.ai.models;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

@Component
@RequiredArgsConstructor
public class ProviderModelGetter {

    private final ObjectProvider<ProviderModel> providerModels;

    public ProviderModel getAiClientProvider(String providerName) {
        Optional<ProviderModel> providerOptional = providerModels.stream().filter(
            aiClientProvider -> aiClientProvider.getProviderName()
                .equalsIgnoreCase(providerName)).findAny();

        return providerOptional.orElseThrow(
            () -> new ServerWebInputException("未查询到指定的模型供应商"));
    }

}
