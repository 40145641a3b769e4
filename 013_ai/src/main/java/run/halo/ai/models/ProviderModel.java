/*
 * Contract for a provider that can list its models and report its name.
 */
package run.halo.ai.models;

import java.util.List;

import reactor.core.publisher.Mono;

public interface ProviderModel {
    /**
     * 列出AI服务商的可用模型
     *
     * @return 模型列表信息
     */
    Mono<List<ModelListItem>> listModels();

    String getProviderName();
}
