/*
 * Filters for listing keys: variant, order item, keyword and allowed statuses.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Cdk;

public record CdkQuery(Long productVariantId, Long orderItemId, String keyword,
    List<Cdk.CdkStatus> statuses) {
}
