package org.springframework.ai.huggingface.invoker.auth;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * The method returns nothing, so implementations must add credentials by mutating the given query
 * and header maps.
 */
public interface Authentication {
    /** Apply authentication settings to header and / or query parameters.
     * @param queryParams The query parameters for the request
     * @param headerParams The header parameters for the request
     */
    void applyToParams(MultiValueMap<String, String> queryParams, HttpHeaders headerParams);
}
