/*
 * Delivers CDK codes for one virtual order item along one of three paths chosen from its CDK
 * config. A config that is not enabled only allocates from the local pool. A REMOTE generator
 * fetches codes from a remote server, stores them as sold and checks their capacity. Any other
 * generator allocates from the pool; if the pool is short and a replenishment URL is set, it
 * replenishes and retries once. After a successful pool delivery it runs a low-stock replenishment
 * whose failures are logged and ignored.
 */
package run.halo.app.ecommerce.delivery;

import java.time.Clock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.CdkService;
import run.halo.app.ecommerce.service.CustomerService;

@Slf4j
@Component
@RequiredArgsConstructor
class CdkDeliveryHandler implements VirtualDeliveryHandler {

    private final CdkService cdkService;
    private final RemoteCdkClient remoteCdkClient;
    private final CdkReplenishmentService cdkReplenishmentService;
    private final OrderRepository orderRepository;
    private final CustomerService customerService;

    /**
     * Supplies soldAt and createdAt for CDKs built on the remote path, in UTC.
     */
    private Clock clock = Clock.systemUTC();

    @Override
    public boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType) {
        // Calling equals on the constant makes a null delivery type return false.
        return VirtualDeliveryConfig.DeliveryType.CDK.equals(deliveryType);
    }

    @Override
    public Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData) {
        if (configData instanceof CdkDeliveryConfig cdkConfig) {
            // A null flag counts as disabled; such configs still allocate from the pool but skip
            // replenishment and the remote path.
            if (!Boolean.TRUE.equals(cdkConfig.getIsEnabled())) {
                return allocateFromPool(orderItem);
            }
            var generator = cdkConfig.getGenerator();
            // Any generator other than REMOTE, including null, falls through to pool delivery.
            if (CdkDeliveryConfig.CdkGenerator.REMOTE.equals(generator)) {
                return deliverFromRemote(orderItem, cdkConfig);
            }
            return deliverFromPool(orderItem, cdkConfig);
        }
        // A null configData also lands here, because instanceof is false for null.
        return Mono.error(new IllegalArgumentException("Invalid config type for CDK delivery: "
            + (configData != null ? configData.getClass().getName() : "null")));
    }

    private Mono<Void> deliverFromPool(OrderItem orderItem, CdkDeliveryConfig cdkConfig) {
        var productVariantId = orderItem.getProductVariantId();
        // Only ServerWebInputException, which allocateCdks raises when capacity is short, triggers
        // replenishment; other errors propagate unchanged.
        return allocateFromPool(orderItem)
            .onErrorResume(ServerWebInputException.class, error ->
                replenishAndRetryAllocation(orderItem, cdkConfig, error))
            .then(triggerLowStockReplenishment(productVariantId, cdkConfig));
    }

    private Mono<Void> allocateFromPool(OrderItem orderItem) {
        var productVariantId = orderItem.getProductVariantId();
        // The allocated ids are collected only to log their count; callers just get completion or
        // an error.
        return cdkService.allocateCdks(
                productVariantId,
                orderItem.getId(),
                orderItem.getOrderId(),
                orderItem.getQuantity()
            )
            .collectList()
            .doOnNext(cdkIds -> log.info("Allocated {} CDKs for order item {}",
                cdkIds.size(), orderItem.getId()))
            .then();
    }

    private Mono<Void> replenishAndRetryAllocation(OrderItem orderItem,
        CdkDeliveryConfig cdkConfig, ServerWebInputException allocationError) {
        var productVariantId = orderItem.getProductVariantId();
        // Without a replenishment URL the original shortage error is rethrown as is.
        if (!hasReplenishmentConfig(cdkConfig)) {
            return Mono.error(allocationError);
        }
        log.info("CDK allocation failed for variant {}, attempting replenishment before retry",
            productVariantId);
        // Passes the order quantity to the replenishment service, then retries allocation exactly
        // once; a second shortage propagates to the caller.
        return cdkReplenishmentService.replenishIfNeeded(productVariantId, cdkConfig,
                orderItem.getQuantity().intValue())
            .then(allocateFromPool(orderItem));
    }

    private Mono<Void> triggerLowStockReplenishment(Long productVariantId,
        CdkDeliveryConfig cdkConfig) {
        // Deferred so replenishIfNeeded runs only on subscription, after allocation completes. Its
        // errors are swallowed so an already delivered item does not fail.
        return Mono.defer(() -> cdkReplenishmentService.replenishIfNeeded(productVariantId,
                cdkConfig)
            .onErrorResume(e -> {
                log.warn("CDK replenishment failed for variant {}", productVariantId, e);
                return Mono.empty();
            }));
    }

    private static boolean hasReplenishmentConfig(CdkDeliveryConfig cdkConfig) {
        var repConfig = cdkConfig.getReplenishmentConfig();
        // Needs both a replenishment config and a non-blank URL.
        return repConfig != null && StringUtils.hasText(repConfig.url());
    }

    private Mono<Void> deliverFromRemote(OrderItem orderItem, CdkDeliveryConfig cdkConfig) {
        var remoteServerConfig = cdkConfig.getRemoteServerConfig();
        // Each remote code becomes a Cdk already marked SOLD and bound to this order item. A
        // missing capacity defaults to 1. clock.instant() is read separately for soldAt and
        // createdAt.
        return buildRemoteCdkBody(orderItem)
            .flatMap(body -> remoteCdkClient.fetchCdks(remoteServerConfig, body)
                .flatMapMany(Flux::fromIterable)
                .map(remoteCdk -> Cdk.builder()
                    .code(remoteCdk.code())
                    .secret(remoteCdk.secret())
                    .capacity(remoteCdk.capacity() != null ? remoteCdk.capacity().intValue() : 1)
                    .expireAt(remoteCdk.expireAt())
                    .status(Cdk.CdkStatus.SOLD)
                    .orderItemId(orderItem.getId())
                    .orderId(orderItem.getOrderId())
                    .soldAt(clock.instant())
                    .createdAt(clock.instant())
                    .productVariantId(orderItem.getProductVariantId())
                    .build())
                .collectList()
                .filter(cdks -> {
                    // Verify total capacity covers the order quantity
                    var totalCapacity = cdks.stream()
                        .mapToInt(c -> c.getCapacity() != null ? c.getCapacity() : 1)
                        .sum();
                    // Example: quantity 3 with remote capacities 2 and null sums to 2+1=3 and
                    // passes. Capacities 1 and 1 give 2, the filter empties, and the error below
                    // is raised before anything is saved. An empty remote list always fails.
                    return totalCapacity >= orderItem.getQuantity();
                })
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "Not enough CDK capacity available for order item ID: "
                        + orderItem.getId())))
                .flatMap(remoteCdks -> cdkService.saveAllCdks(remoteCdks)
                    .doOnNext(cdk -> log.info("Remote CDK allocated for order item {}",
                        orderItem.getId()))
                    .then()
                )
            );
    }

    private Mono<RemoteCdkBody> buildRemoteCdkBody(OrderItem orderItem) {
        // A missing order becomes IllegalStateException, so no remote call is made.
        return orderRepository.findById(orderItem.getOrderId())
            .switchIfEmpty(Mono.error(() -> new IllegalStateException(
                "Order not found for order item " + orderItem.getId())))
            .flatMap(order -> {
                var customerId = order.getCustomerId();
                // A null customerId on the order aborts with IllegalStateException.
                if (customerId == null) {
                    return Mono.error(new IllegalStateException(
                        "Customer not found for order item " + orderItem.getId()));
                }
                // The request body combines the order item, its order and the customer, with
                // dryRun set to false.
                return customerService.findById(customerId)
                    .map(CustomerBody::from)
                    .map(customer -> RemoteCdkBody.builder()
                        .orderItem(OrderItemBody.from(orderItem))
                        .order(OrderBody.from(order))
                        .customer(customer)
                        .dryRun(false)
                        .build());
            });
    }
}
