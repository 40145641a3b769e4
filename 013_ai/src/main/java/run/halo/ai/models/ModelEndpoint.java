/*
 * Serves GET /models/{provider} in the console API group and returns the chosen provider's models
 * as one list result. The handler resolves the provider through ProviderModelGetter and reads the
 * query options into ModelQuery. It then fetches the possibly cached model list, and paginateList
 * filters and sorts it before it is written as the response body.
 */
package run.halo.ai.models;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.router.selector.SelectorConverter;
import run.halo.app.extension.router.selector.SelectorCriteria;

@Slf4j
@Component
@RequiredArgsConstructor
public class ModelEndpoint implements CustomEndpoint {

    private final ProviderModelGetter modelGetter;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The group-version string also serves as the OpenAPI tag for this route.
        final var tag = groupVersion().toString();

        return SpringdocRouteBuilder.route()
            .GET("/models/{provider}", this::listModelsByProvider, builder -> builder
                .operationId("list models by provider")
                .description("获取指定 AI 服务商的模型列表")
                .tag(tag)
                .response(responseBuilder()
                    .implementation(ListResult.generateGenericClass(ModelListItem.class))))
            .build();
    }

    private Mono<ServerResponse> listModelsByProvider(ServerRequest request) {
        String providerName = request.pathVariable("provider");
        // An unknown provider throws here, before any Mono is built, so the request fails with an
        // input error.
        ProviderModel aiClientProvider = modelGetter.getAiClientProvider(providerName);

        ModelQuery modelQuery = new ModelQuery(request);
        return aiClientProvider.listModels()
            .flatMap(items -> paginateList(items, modelQuery))
            .flatMap(vo -> ServerResponse.ok().bodyValue(vo));
    }

    private Mono<ListResult<ModelListItem>> paginateList(List<ModelListItem> items,
                                                         ModelQuery query) {
        // An empty list skips all filtering and returns a result of zeros with no items.
        if (items.isEmpty()) {
            return Mono.just(new ListResult<>(0, 0, 0L, List.of()));
        }

        List<ModelListItem> filteredItems = new ArrayList<>(items);

        // 名称过滤 - 精确查询
        SelectorConverter selectorConverter = new SelectorConverter();
        // Only a field selector whose key is "name", in any case, is used, and findAny picks one
        // if several are given. An item's value must equal one of that selector's values exactly,
        // case included. A null selector list leaves the outer Optional empty and skips this
        // filter.
        Optional<Optional<SelectorCriteria>> fieldQuery = Optional.ofNullable(
                query.getFieldSelector()
            )
            .map(selectors -> selectors.stream()
                .map(selectorConverter::convert)
                .filter(Objects::nonNull)
                .filter(selector -> selector.key().equalsIgnoreCase("name"))
                .findAny());
        if (fieldQuery.isPresent()) {
            Optional<SelectorCriteria> selectorCriteria = fieldQuery.get();
            if (selectorCriteria.isPresent()) {
                Set<String> values = selectorCriteria.get().values();
                filteredItems = filteredItems.stream()
                    .filter(item -> values.contains(item.getValue()))
                    .toList();
            }
        }

        // Keyword 过滤 忽略大小写
        String keyword = query.getKeyword();
        // The keyword test is a case-insensitive prefix match: "GPT" keeps "gpt-4o" but drops
        // "chatgpt".
        if (StringUtils.isNotBlank(keyword)) {
            filteredItems = filteredItems.stream()
                .filter(item -> item.getValue()
                    .toLowerCase()
                    .startsWith(keyword.toLowerCase())
                )
                .toList();
        }

        // The total is counted after both filters: three models narrowed by keyword to two give a
        // total of 2.
        int total = filteredItems.size();
        // Items are sorted by creation value, lowest first. The stream sort is stable, so items
        // with equal values keep the provider's order.
        filteredItems = filteredItems.stream()
            .sorted(Comparator.comparing(ModelListItem::getCreated))
            .toList();
        // Every match goes into page 1, with size equal to total, so all matches come back in a
        // single page.
        return Mono.just(new ListResult<>(1, total, total, filteredItems));
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ai.halo.run/v1alpha1");
    }
}
