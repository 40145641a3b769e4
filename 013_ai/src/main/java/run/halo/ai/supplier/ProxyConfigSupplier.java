/*
 * Supplies proxy settings on demand by reading the plugin's "proxy" setting group through the
 * reactive fetcher and binding it to ProxyConfig.
 */
package run.halo.ai.supplier;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
@RequiredArgsConstructor
public class ProxyConfigSupplier implements Supplier<Mono<ProxyConfig>> {

    private final ReactiveSettingFetcher fetcher;

    @Override
    public Mono<ProxyConfig> get() {
        // Each call asks the fetcher again; this class keeps no copy of the result.
        return fetcher.fetch("proxy", ProxyConfig.class);
    }

}
