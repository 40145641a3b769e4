/*
 * Supplies provider settings by asking the setting fetcher, on each get, for the "provider" group
 * bound to ProviderConfig; whatever the fetcher emits, empty included, is passed on.
 */
package run.halo.ai.supplier;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
@RequiredArgsConstructor
public class ProviderConfigSupplier implements Supplier<Mono<ProviderConfig>> {

    private final ReactiveSettingFetcher fetcher;

    @Override
    public Mono<ProviderConfig> get() {
        return fetcher.fetch("provider", ProviderConfig.class);
    }
}
