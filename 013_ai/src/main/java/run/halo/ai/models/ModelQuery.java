package run.halo.ai.models;

import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.app.extension.router.IListRequest;

/**
 * Query of a model list: the field selector ({@code name=...}) and a name prefix keyword.
 */
public class ModelQuery extends IListRequest.QueryListRequest {

    public ModelQuery(ServerRequest request) {
        super(request.queryParams());
    }

    public String getKeyword() {
        return queryParams.getFirst("keyword");
    }
}
