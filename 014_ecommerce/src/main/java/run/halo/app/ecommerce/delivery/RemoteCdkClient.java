/*
 * Sends a JSON POST to a key server and decodes the reply into a list of RemoteCdkResponse.
 * fetchCdks only takes the URL and token out of the remote server settings. post makes the request
 * with one shared WebClient and adds a bearer header only when the token has text.
 */
package run.halo.app.ecommerce.delivery;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;

/**
 * Posts a body to a key server and reads the keys it answers with.
 */
@Component
public class RemoteCdkClient {

    private final WebClient webClient = WebClient.create();

    public Mono<List<RemoteCdkResponse>> fetchCdks(CdkDeliveryConfig.RemoteServerConfig config,
        RemoteCdkBody body) {
        return post(config.url(), config.token(), body);
    }

    Mono<List<RemoteCdkResponse>> post(String url, String token, Object body) {
        return webClient.post()
            .uri(url)
            .headers(headers -> {
                // A null, empty or blank token sends no Authorization header at all.
                if (StringUtils.hasText(token)) {
                    headers.setBearerAuth(token);
                }
            })
            .bodyValue(body)
            .retrieve()
            .bodyToMono(new ParameterizedTypeReference<>() {
            });
    }
}
