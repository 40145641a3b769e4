package run.halo.app.ecommerce.model;

import lombok.Data;

/**
 * CDK delivery settings: keys from the local pool (topped up from the replenishment URL) or
 * generated per order by a remote server.
 */
@Data
public class CdkDeliveryConfig implements VirtualDeliveryConfigData {

    private Boolean isEnabled;

    private CdkGenerator generator;

    private ReplenishmentConfig replenishmentConfig;

    private RemoteServerConfig remoteServerConfig;

    public enum CdkGenerator {
        POOL, REMOTE
    }

    /**
     * The pool is topped up with batchSize keys when fewer than threshold keys are available.
     */
    public record ReplenishmentConfig(String url, Integer threshold, Integer batchSize) {
    }

    public record RemoteServerConfig(String url, String token) {
    }
}
