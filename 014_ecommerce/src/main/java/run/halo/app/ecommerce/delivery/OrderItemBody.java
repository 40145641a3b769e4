/*
 * Copies an order item's id, product variant and quantity into the item part of a remote key
 * request.
 */
package run.halo.app.ecommerce.delivery;

import run.halo.app.ecommerce.entity.OrderItem;

public record OrderItemBody(Long id, Long productVariantId, Integer quantity) {

    public static OrderItemBody from(OrderItem orderItem) {
        return new OrderItemBody(orderItem.getId(), orderItem.getProductVariantId(),
            orderItem.getQuantity());
    }
}
