/*
 * Supplies retrieval settings by asking the setting fetcher, on each get, for the "rag" group
 * bound to RAGConfig; the fetcher's result passes through unchanged.
 */
package run.halo.ai.supplier;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
@RequiredArgsConstructor
public class RAGConfigSupplier implements Supplier<Mono<RAGConfig>> {

    private final ReactiveSettingFetcher fetcher;

    @Override
    public Mono<RAGConfig> get() {
        return fetcher.fetch("rag", RAGConfig.class);
    }
}
