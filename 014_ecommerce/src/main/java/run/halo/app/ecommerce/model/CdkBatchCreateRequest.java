/*
 * Holds a batch of keys to add for one product variant, with one expiry and one remark given for
 * the whole batch.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
public class CdkBatchCreateRequest {

    private Long productVariantId;

    private List<CdkItem> cdks;

    private Instant expireAt;

    private String remark;

    @Data
    public static class CdkItem {

        private String code;

        private String secret;

        private Integer capacity;
    }
}
