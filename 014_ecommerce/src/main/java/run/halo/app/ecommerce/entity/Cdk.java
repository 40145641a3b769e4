package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One card key of a product variant; capacity is how many units of an order it covers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("cdk")
public class Cdk {

    @Id
    private Long id;

    private Long productVariantId;

    private String code;

    private String secret;

    private Integer capacity;

    private CdkStatus status;

    private Long orderItemId;

    private Long orderId;

    private Instant expireAt;

    private Instant soldAt;

    private Instant createdAt;

    private String remark;

    public enum CdkStatus {
        AVAILABLE, SOLD
    }
}
