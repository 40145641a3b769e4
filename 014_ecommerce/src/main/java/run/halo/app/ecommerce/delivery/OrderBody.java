/*
 * Carries an order's id and order number into the body of a remote key request.
 */
package run.halo.app.ecommerce.delivery;

import run.halo.app.ecommerce.entity.Order;

public record OrderBody(Long id, String orderNo) {

    public static OrderBody from(Order order) {
        return new OrderBody(order.getId(), order.getOrderNo());
    }
}
