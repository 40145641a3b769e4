/*
 * Exposes builders for a reactive WebClient and a blocking RestClient to callers.
 */
package run.halo.ai;

import org.springframework.web.client.RestClient;
import org.springframework.web.reactive.function.client.WebClient;

public interface ProxyWebClient {
    WebClient.Builder getWebClientBuilder();

    RestClient.Builder getRestClientBuilder();
}
