/*
 * Exposes a POST route under console.api.rag.ai.halo.run/v1alpha1 that runs a vector similarity
 * search against one repository and returns the matching Spring AI Documents. The handler reads
 * the request body and fetches the Repository extension by its path name. It rejects deleted or
 * not-ready repositories, asks VectorStoreManager for the store registered under the same name,
 * and builds a SearchRequest from the optional body fields. The blocking search runs on a bounded
 * elastic scheduler, and every rejection surfaces as a ServerWebInputException.
 */
package run.halo.ai.rag;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.function.Predicate;

import lombok.Data;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
class RepositoryConsoleEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;

    private final VectorStoreManager vectorStoreManager;

    /**
     * similaritySearch returns its result directly rather than reactively, so it is moved onto
     * this scheduler to keep it off the request's event-loop thread.
     */
    private final Scheduler scheduler = Schedulers.boundedElastic();

    RepositoryConsoleEndpoint(ReactiveExtensionClient client,
        VectorStoreManager vectorStoreManager) {
        this.client = client;
        this.vectorStoreManager = vectorStoreManager;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "RepositoryV1alpha1Console";
        // The builder lambda only attaches OpenAPI metadata (operation id, path parameter, body
        // and array response types). Routing itself depends only on the method, path and handler.
        return SpringdocRouteBuilder.route()
            .POST("/repository/{repositoryName}/similarity-search",
                this::searchDocuments, builder -> builder
                    .operationId("SimilaritySearchDocuments")
                    .parameter(parameterBuilder()
                        .name("repositoryName")
                        .description("The name of the repository.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .implementation(RepositoryDocumentSearchRequest.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(Document.class)
                    )
                    ).build();
    }

    private Mono<ServerResponse> searchDocuments(ServerRequest serverRequest) {
        var repositoryName = serverRequest.pathVariable("repositoryName");
        // The checks run in order: empty body, then missing or deleted repository (both give one
        // message, because a deleted result is filtered to empty), then not ready. Each
        // switchIfEmpty turns the preceding filter's empty result into a distinct error.
        return serverRequest.bodyToMono(RepositoryDocumentSearchRequest.class)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("The request body is required")))
            .flatMap(searchRequest -> client.fetch(Repository.class, repositoryName)
                .filter(Predicate.not(ExtensionUtil::isDeleted))
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException("The repository was not found or deleted")))
                .filter(Repository::isReady)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException("The repository is not ready to search")))
                .flatMap(repository -> {
                    // A Ready status alone does not guarantee a store exists, because the manager
                    // may hold none for this name.
                    var vectorStoreOpt = vectorStoreManager.getVectorStore(repositoryName);
                    if (vectorStoreOpt.isEmpty()) {
                        return Mono.error(new ServerWebInputException(
                            "The repository is ready but the vector store was not found"
                        ));
                    }
                    // The query is validated only after the repository checks pass, so a body
                    // without a query sent to an unknown repository reports the repository error.
                    if (searchRequest.getQuery() == null) {
                        return Mono.error(new ServerWebInputException("The query is required"));
                    }
                    var builder = SearchRequest.builder()
                        .query(searchRequest.getQuery());
                    // Fields left null keep the SearchRequest builder defaults. For example, the
                    // body {"query":"x","topK":3} sets only the query and topK, and the threshold
                    // and filter stay at their defaults.
                    if (searchRequest.getTopK() != null) {
                        builder.topK(searchRequest.getTopK());
                    }
                    if (searchRequest.getSimilarityThreshold() != null) {
                        builder.similarityThreshold(searchRequest.getSimilarityThreshold());
                    }
                    if (searchRequest.getFilterExpression() != null) {
                        builder.filterExpression(searchRequest.getFilterExpression());
                    }
                    // fromCallable defers the search until subscription and turns any thrown
                    // exception into an error signal instead of letting it escape the handler.
                    return Mono.fromCallable(() -> vectorStoreOpt.get().similaritySearch(builder.build()))
                            .subscribeOn(scheduler);
                })
            )
            .flatMap(docs -> ServerResponse.ok()
                .bodyValue(docs));
    }

    @Override
    public GroupVersion groupVersion() {
        // Splits the string into group console.api.rag.ai.halo.run and version v1alpha1, which
        // prefix the route path.
        return GroupVersion.parseAPIVersion("console.api.rag.ai.halo.run/v1alpha1");
    }

    /**
     * JSON request body. Every field is nullable, and only query is enforced at runtime, where a
     * null value yields an error.
     */
    @Data
    public static class RepositoryDocumentSearchRequest {

        private String query;

        private Integer topK;

        private Double similarityThreshold;

        /**
         * Passed to the builder as raw text, without checking it here.
         */
        private String filterExpression;

    }

}
