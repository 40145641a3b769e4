/*
 * Maps a row of the orders table: its id, its order number and the owning customer's id.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("orders")
public class Order {

    @Id
    private Long id;

    private String orderNo;

    private Long customerId;
}
