/*
 * Serves a GET "summary" route that finds the AI summary attached to a subject named by the kind,
 * group and name query parameters. The handler wraps the request in a SummaryQuery. That query
 * becomes a ListOptions that filters on spec.subjectRef. The first matching AISummary is returned
 * as an AISummaryVO. A missing parameter or an absent summary both end as a
 * ServerWebInputException, which means a 400 response.
 */
package run.halo.ai.summary;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static run.halo.app.extension.index.query.QueryFactory.equal;

import jakarta.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.ai.summary.vo.AISummaryVO;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;

@Component
@RequiredArgsConstructor
public class SummaryEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = groupVersion().toString();
        // The OpenAPI tag is the group-version string, so this route is listed under the same API
        // group that groupVersion reports.
        return SpringdocRouteBuilder.route()
            .GET("summary", this::findSummaryByRef, builder -> {
                builder.operationId("Find Summary By Ref")
                    .description("Find Summary By Ref")
                    .tag(tag)
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(AISummaryVO.class))
                    );
            })
            .build();
    }
    Mono<ServerResponse> findSummaryByRef(ServerRequest request) {
        // The try only catches failures thrown while the query is being built, such as Assert
        // errors from the getters; errors raised later inside the reactive chain pass through
        // unchanged.
        try {
            var query = new SummaryQuery(request);
            // The null sort leaves order to the client, and next() keeps only the first match, so
            // if several summaries share one subjectRef, which one is returned depends on list
            // order.
            return client.listAll(AISummary.class, query.toListOptions(), null)
                .next()
                .map(AISummaryVO::from)
                .flatMap(vo -> ServerResponse.ok().bodyValue(vo))
                .switchIfEmpty(Mono.error(new ServerWebInputException("Summary not found")));
        } catch (Exception e) {
            return Mono.error(new ServerWebInputException(e.getMessage()));
        }
    }


    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.ai.halo.run/v1alpha1");
    }

    /**
     * Each getter re-reads and validates its parameter on every call; only the first value of a
     * repeated parameter counts.
     */
    public static class SummaryQuery {
        private final MultiValueMap<String, String> queryParams;

        public SummaryQuery(ServerRequest request) {
            this.queryParams = request.queryParams();
        }

        @NotNull
        public String getKind() {
            var kind = this.queryParams.getFirst("kind");
            // hasText rejects null, empty and whitespace-only values with
            // IllegalArgumentException, so "?kind=%20" fails here.
            Assert.hasText(kind, "Kind must not be null");
            return kind;
        }

        @NotNull
        public String getGroup() {
            var group = this.queryParams.getFirst("group");
            Assert.hasText(group, "Group must not be null");
            return group;
        }

        @NotNull
        public String getName() {
            var name = this.queryParams.getFirst("name");
            Assert.hasText(name, "Name must not be null");
            return name;
        }

        public Ref toRef() {
            var subjectRef = new Ref();
            subjectRef.setKind(getKind());
            subjectRef.setGroup(getGroup());
            subjectRef.setName(getName());
            return subjectRef;
        }

        public ListOptions toListOptions() {
            var builder = ListOptions.builder();
            // The value is compared for exact equality, so the key built by toSubjectRefKey must
            // match how stored summaries index spec.subjectRef.
            builder.andQuery(equal("spec.subjectRef", AISummary.toSubjectRefKey(toRef())));
            return builder.build();
        }

    }
}
