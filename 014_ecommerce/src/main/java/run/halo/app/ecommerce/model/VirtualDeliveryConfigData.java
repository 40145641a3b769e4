package run.halo.app.ecommerce.model;

/**
 * The settings of one virtual delivery type.
 */
public interface VirtualDeliveryConfigData {
}
