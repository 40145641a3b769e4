/*
 * Supplies summary settings by asking the setting fetcher, on each get, for the "summary" group
 * bound to SummaryConfig; whatever the fetcher emits, empty included, is passed on.
 */
package run.halo.ai.supplier;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
@RequiredArgsConstructor
public class SummaryConfigSupplier implements Supplier<Mono<SummaryConfig>> {

    private final ReactiveSettingFetcher fetcher;

    @Override
    public Mono<SummaryConfig> get() {
        return fetcher.fetch("summary", SummaryConfig.class);
    }
}
