package run.halo.app.ecommerce.delivery;

import lombok.Builder;

/**
 * What the remote CDK server is told about the purchase; with dryRun it only checks.
 */
@Builder
public record RemoteCdkBody(OrderItemBody orderItem, OrderBody order, CustomerBody customer,
                            boolean dryRun) {
}
