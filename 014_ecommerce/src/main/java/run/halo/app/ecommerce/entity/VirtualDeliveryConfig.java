package run.halo.app.ecommerce.entity;

/**
 * How a virtual product is delivered; each type has its own handler.
 */
public class VirtualDeliveryConfig {

    public enum DeliveryType {
        CDK
    }
}
