/*
 * Declares the key pool operations: allocating keys to an order item, saving one or many keys,
 * listing a page, deleting, adding a batch and finding the keys tied to one order item.
 */
package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkQuery;
import run.halo.app.ecommerce.model.CdkResponse;

public interface CdkService {

    /**
     * Emits one id for each key given to the order item.
     */
    Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId, int quantity);

    Mono<Cdk> saveCdk(Cdk cdk);

    Flux<Cdk> saveAllCdks(Iterable<Cdk> cdks);

    Mono<Page<CdkResponse>> listCdks(CdkQuery query, Pageable pageable);

    Mono<Void> deleteCdk(Long id);

    Flux<CdkResponse> batchCreateCdks(CdkBatchCreateRequest request);

    Flux<CdkResponse> findByOrderItemId(Long orderItemId);
}
