/*
 * Fetches one provider's model catalogue over HTTP for the caching base class. It reads this
 * provider's settings from ProviderConfigSupplier and sends the token as a bearer header when one
 * is set. It then decodes the JSON reply into the nested records and turns each model id into a
 * ModelListItem.
 */
package run.halo.ai.models.aihubmix;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.ai.models.AbstractCacheProviderModel;
import run.halo.ai.models.ModelListItem;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;

@Component
public class AIHubmixModel extends AbstractCacheProviderModel {
    static final String MODEL_API = "https://aihubmix.com/api/v1/models";
    private final WebClient webClient;
    private final ProviderConfigSupplier providerConfigSupplier;

    public AIHubmixModel(ProviderConfigSupplier providerConfigSupplier) {
        this.providerConfigSupplier = providerConfigSupplier;
        // Raises the codec buffer to 5 × 1024 × 1024 = 5,242,880 bytes so that a large catalogue
        // reply can be decoded in memory.
        this.webClient = WebClient.builder()
            .codecs(configurer -> configurer.defaultCodecs()
                .maxInMemorySize(5 * 1024 * 1024))
            .build();
    }

    @Override
    public Mono<List<ModelListItem>> doListModels() {
        return providerConfigSupplier.get()
            .map(ProviderConfig::getAiHubMix)
            .map(aihubmix -> {
                HttpHeaders headers = new HttpHeaders();

                // With a blank token the request is sent without authentication, and a 4xx reply
                // is then reported by the base class as a permission error.
                if (StringUtils.isNotBlank(aihubmix.getToken())) {
                    headers.add("Authorization", "Bearer " + aihubmix.getToken());
                }

                return headers;
            })
            .flatMap(httpHeaders -> webClient.get()
                .uri(MODEL_API)
                .headers(headers -> headers.addAll(httpHeaders))
                .retrieve()
                .bodyToMono(AIHubmixModelResponse.class)
                .mapNotNull(AIHubmixModelResponse::data)
                .map(data -> data.stream()
                    .map(item -> new ModelListItem(
                        item.modelId(),
                        item.modelId(),
                        0)).toList()));
    }

    @Override
    public String getProviderName() {
        return "aihubmix";
    }

    /**
     * Mirrors the reply body. Only data is read; message and success are decoded but never
     * checked.
     */
    record AIHubmixModelResponse(
        List<ModelData> data,
        String message,
        boolean success
    ) {
    }

    record ModelData(
        String modelId,
        String desc,
        String types,
        String features,
        String inputModalities,
        Integer maxOutput,
        Integer contextLength,
        Pricing pricing
    ) {
    }

    record Pricing(
        Double input,
        Double output,
        Double cacheRead,
        Double cacheWrite) {
    }

}
