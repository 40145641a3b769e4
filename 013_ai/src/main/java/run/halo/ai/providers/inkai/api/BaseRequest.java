package run.halo.ai.providers.inkai.api;

import lombok.Data;

/**
 * What every InkAI generation request carries: the text to work on.
 */
@Data
public abstract class BaseRequest {

    private String content;
}
