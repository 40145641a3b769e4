/*
 * Exposes every field of a stored Cdk as an immutable record.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.Cdk;

public record CdkResponse(Long id, Long productVariantId, String code, String secret,
    Integer capacity, Cdk.CdkStatus status, Long orderItemId, Long orderId, Instant expireAt,
    Instant soldAt, Instant createdAt, String remark) {

    /**
     * Copies the entity field by field in declaration order, so a field added to Cdk must also be
     * added to this record and to this constructor call.
     */
    public static CdkResponse fromEntity(Cdk cdk) {
        return new CdkResponse(cdk.getId(), cdk.getProductVariantId(), cdk.getCode(),
            cdk.getSecret(), cdk.getCapacity(), cdk.getStatus(), cdk.getOrderItemId(),
            cdk.getOrderId(), cdk.getExpireAt(), cdk.getSoldAt(), cdk.getCreatedAt(),
            cdk.getRemark());
    }
}
