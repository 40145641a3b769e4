/*
 * Reactive R2DBC repository for Cdk rows keyed by Long id. Its derived queries filter by product
 * variant, status and order item. The locking finder backs allocation, and its page limits how
 * many rows get locked.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.relational.core.sql.LockMode;
import org.springframework.data.relational.repository.Lock;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;

@Repository
public interface CdkRepository extends R2dbcRepository<Cdk, Long> {

    /**
     * Acquires a pessimistic write lock (SELECT ... FOR UPDATE) on the CDK rows
     * matching the given product variant and status.
     */
    @Lock(LockMode.PESSIMISTIC_WRITE)
    Flux<Cdk> findByProductVariantIdAndStatus(Long productVariantId, Cdk.CdkStatus status,
        Pageable pageable);

    /**
     * Counts a variant's CDKs in one status, for example its remaining AVAILABLE stock.
     */
    Mono<Long> countByProductVariantIdAndStatus(Long productVariantId, Cdk.CdkStatus status);

    Flux<Cdk> findByOrderItemId(Long orderItemId);

    /**
     * Fetches the CDKs of several order items in one query.
     */
    Flux<Cdk> findByOrderItemIdIn(Collection<Long> orderItemIds);
}
