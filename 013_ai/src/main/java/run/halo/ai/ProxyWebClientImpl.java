/*
 * Builds WebClient and RestClient builders that send requests through the configured HTTP proxy.
 * Both methods read the current proxy settings on every call and return null when no enabled
 * configuration is present.
 */
package run.halo.ai;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.transport.ProxyProvider;

import run.halo.ai.supplier.ProxyConfig;
import run.halo.ai.supplier.ProxyConfigSupplier;

/**
 * HTTP client builders that go through the HTTP proxy of the "proxy" settings group; {@code null}
 * while the proxy is off, so callers keep their own builders.
 */
@Component
@RequiredArgsConstructor
public class ProxyWebClientImpl implements ProxyWebClient {

    private final ProxyConfigSupplier proxyConfigSupplier;

    private ProxyConfig proxy() {
        // Blocks for at most ten seconds on the reactive supplier. An empty result, or a disabled
        // proxy that the filter drops, yields null. A timeout makes blockOptional throw
        // IllegalStateException.
        return proxyConfigSupplier.get()
            .filter(ProxyConfig::isEnabled)
            .blockOptional(Duration.ofSeconds(10))
            .orElse(null);
    }

    @Override
    public WebClient.Builder getWebClientBuilder() {
        var proxy = proxy();
        if (proxy == null) {
            return null;
        }
        // Reactor Netty's HttpClient backs the WebClient, because ReactorClientHttpConnector takes
        // that type and not the JDK client imported above.
        var httpClient = reactor.netty.http.client.HttpClient.create()
            .proxy(spec -> spec.type(ProxyProvider.Proxy.HTTP)
                .host(proxy.getProxyHost())
                .port(proxy.getProxyPort()));
        return WebClient.builder().clientConnector(new ReactorClientHttpConnector(httpClient));
    }

    @Override
    public RestClient.Builder getRestClientBuilder() {
        var proxy = proxy();
        if (proxy == null) {
            return null;
        }
        // The JDK HttpClient gets a ProxySelector that sends every request to the same proxy host
        // and port.
        var httpClient = HttpClient.newBuilder()
            .proxy(ProxySelector.of(new InetSocketAddress(proxy.getProxyHost(), proxy.getProxyPort())))
            .build();
        return RestClient.builder().requestFactory(new JdkClientHttpRequestFactory(httpClient));
    }
}
