/*
 * Maps a row of order_items: one product variant bought in some quantity within an order.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("order_items")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productVariantId;

    private Integer quantity;
}
