/*
 * Supplies editor settings by asking the setting fetcher, on each get, for the "editor" group
 * bound to EditorConfig; whatever the fetcher emits, empty included, is passed on.
 */
package run.halo.ai.supplier;

import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;

@Component
@RequiredArgsConstructor
public class EditorConfigSupplier implements Supplier<Mono<EditorConfig>> {

    private final ReactiveSettingFetcher fetcher;

    @Override
    public Mono<EditorConfig> get() {
        return fetcher.fetch("editor", EditorConfig.class);
    }
}
