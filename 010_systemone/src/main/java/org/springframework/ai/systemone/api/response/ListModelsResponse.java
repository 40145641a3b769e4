package org.springframework.ai.systemone.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response body listing models.
 *
 * @param models model descriptions; never null, empty when absent
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ListModelsResponse(@JsonProperty("models") List<ModelMetadata> models) {

    public ListModelsResponse {
        // A missing "models" field becomes an empty list. List.copyOf gives an unmodifiable copy
        // and throws on null elements.
        models = models == null ? List.of() : List.copyOf(models);
    }

}
