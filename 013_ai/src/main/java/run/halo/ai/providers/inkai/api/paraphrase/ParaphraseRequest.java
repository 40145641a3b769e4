/*
 * Carries the inherited content with a paraphrase option; equality and hash include the content.
 */
package run.halo.ai.providers.inkai.api.paraphrase;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.ai.providers.inkai.api.BaseRequest;

@Data
@EqualsAndHashCode(callSuper = true)
public class ParaphraseRequest extends BaseRequest {

    private ParaphraseOption option;
}
