package org.springframework.ai.systemone.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.jspecify.annotations.Nullable;

/**
 * One model the API offers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ModelMetadata(String id, @Nullable String description) {

}
