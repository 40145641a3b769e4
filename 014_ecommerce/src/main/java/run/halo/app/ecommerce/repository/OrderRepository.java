/*
 * Gives reactive CRUD over the orders table through Spring Data R2DBC, keyed by the Long id.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import run.halo.app.ecommerce.entity.Order;

@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {
}
