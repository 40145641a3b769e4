/*
 * Carries the inherited content with a translate option; equality and hash include the content.
 */
package run.halo.ai.providers.inkai.api.translate;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.ai.providers.inkai.api.BaseRequest;

@Data
@EqualsAndHashCode(callSuper = true)
public class TranslateRequest extends BaseRequest {

    private TranslateOption option;
}
