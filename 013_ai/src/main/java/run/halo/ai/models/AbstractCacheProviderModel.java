/*
 * Wraps a provider's model-list fetch with a ten-minute cache and turns fetch failures into input
 * errors. Subclasses supply doListModels and getProviderName. listModels looks up the cache under
 * that name, and on a miss it fetches the list, stores it and returns it.
 */
package run.halo.ai.models;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpStatusCode;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

public abstract class AbstractCacheProviderModel implements ProviderModel {

    /**
     * Each instance has its own cache, keyed by provider name, and an entry is dropped ten minutes
     * after it was written, so an older list is fetched again.
     */
    final Cache<String, List<ModelListItem>> providerModelCache = CacheBuilder.newBuilder()
        .expireAfterWrite(10, TimeUnit.MINUTES) // 设置10分钟过期
        .build();

    @Override
    public Mono<List<ModelListItem>> listModels() {
        // The lookup runs when listModels is called, not when the returned Mono is subscribed, so
        // resubscribing a Mono that missed fetches again without rechecking the cache.
        List<ModelListItem> cacheProviderModels = providerModelCache.getIfPresent(getProviderName());
        if (Objects.nonNull(cacheProviderModels)) {
            return Mono.just(cacheProviderModels);
        }

        // Only an emitted list is stored; if doListModels completes empty, nothing is cached.
        return doListModels().map(models -> {
                providerModelCache.put(getProviderName(), models);
                return models;
            })
            .onErrorResume((Throwable error) -> {
                // 检查错误是否为 WebClientResponseException，并且 HTTP 状态码是 4xx
                if (error instanceof WebClientResponseException) {
                    HttpStatusCode statusCode = ((WebClientResponseException) error).getStatusCode();
                    // A 4xx reply, such as 401 or 403, is reported as a permission error that asks
                    // for the token to be checked. Any other failure, including 5xx and network
                    // errors, is thrown with its message and reaches the subscriber as an error
                    // signal.
                    if (statusCode.is4xxClientError()) {
                        // 4xx 错误视为无权限
                        return Mono.error(new ServerWebInputException("获取模型列表失败，无权限，请检查 AI 服务商 Token 是否正确。"));
                    }
                }
                // 对于其他类型的错误，抛出运行时异常
                throw new ServerWebInputException("获取模型列表失败：" + error.getMessage());
            });

    }

    public abstract Mono<List<ModelListItem>> doListModels();
}
