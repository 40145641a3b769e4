/*
 * Stores and allocates CDKs over R2DBC, and also saves, lists, deletes, batch-creates and looks
 * them up by order item. Allocation runs in one short transaction. It locks up to twice the
 * requested quantity of AVAILABLE rows by ascending id and greedily takes rows until their
 * capacity covers the quantity. If capacity is short it fails with ServerWebInputException, which
 * rolls the transaction back. Otherwise one conditional update marks the taken rows SOLD with
 * order references.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.ArrayList;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkQuery;
import run.halo.app.ecommerce.model.CdkResponse;
import run.halo.app.ecommerce.repository.CdkRepository;
import run.halo.app.ecommerce.service.CdkService;

@Service
@RequiredArgsConstructor
class CdkServiceImpl implements CdkService {

    private final CdkRepository cdkRepository;
    private final ReactiveTransactionManager txManager;
    private final R2dbcEntityOperations entityOperations;

    /**
     * UTC clock giving soldAt for allocation and createdAt for batch creation.
     */
    private final Clock clock = Clock.systemUTC();

    @Override
    public Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        int quantity) {
        // Zero or negative quantities fail with IllegalArgumentException before any query or
        // transaction starts.
        Assert.isTrue(quantity > 0, "Quantity must be greater than zero");
        // Short transaction timeout so the FOR UPDATE row locks are held only briefly.
        var txd = new DefaultTransactionDefinition();
        // The timeout is in seconds.
        txd.setTimeout(5);
        // Read committed is enough here, because the selected rows are held by FOR UPDATE locks.
        txd.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
        txd.setName("cdks.allocate");
        // Applied to the whole pipeline at its end, so the locking select and the update share one
        // transaction.
        var tx = TransactionalOperator.create(txManager, txd);
        // Locks at most quantity*2 rows, lowest id first, so allocation order is deterministic.
        // Rows with capacity above 1 mean fewer rows are needed.
        return cdkRepository
            .findByProductVariantIdAndStatus(productVariantId, Cdk.CdkStatus.AVAILABLE,
                PageRequest.of(0, quantity * 2, Sort.by("id")))
            .collectList()
            .map(cdks -> {
                var selectedCdks = new ArrayList<Cdk>();
                var totalCapacity = 0;
                // Greedy pick: with quantity 3 and capacities [2, 1, 5], it takes 2 (total 2),
                // then 1 (total 3), then stops. With [5] it takes one row of total 5, and the
                // excess capacity is not split. A null capacity counts as 1.
                for (var cdk : cdks) {
                    if (totalCapacity >= quantity) {
                        break;
                    }
                    selectedCdks.add(cdk);
                    totalCapacity += cdk.getCapacity() != null ? cdk.getCapacity() : 1;
                }
                return selectedCdks;
            })
            .filter(cdks -> {
                // Rechecks the chosen rows: quantity 4 with three locked rows of capacity 1 sums
                // to 3, so the filter empties and the shortage error follows.
                var totalCapacity = cdks.stream()
                    .mapToInt(c -> c.getCapacity() != null ? c.getCapacity() : 1)
                    .sum();
                return totalCapacity >= quantity;
            })
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                "Not enough CDK capacity available for product variant ID: "
                    + productVariantId)))
            .flatMap(cdks -> {
                var cdkIds = cdks.stream()
                    .map(Cdk::getId)
                    .toList();
                // Marks every chosen row SOLD in one statement and only where it is still
                // AVAILABLE. All rows share one soldAt instant. The selected ids are then emitted
                // one by one.
                return entityOperations.update(Cdk.class)
                    .matching(Query.query(Criteria
                        .where("id").in(cdkIds)
                        .and("status").is(Cdk.CdkStatus.AVAILABLE)
                    ))
                    .apply(Update.update("status", Cdk.CdkStatus.SOLD)
                        .set("orderItemId", orderItemId)
                        .set("orderId", orderId)
                        .set("soldAt", clock.instant())
                    )
                    .thenReturn(cdkIds);
            })
            .flatMapIterable(Function.identity())
            .as(tx::transactional);
    }

    @Override
    public Mono<Cdk> saveCdk(Cdk cdk) {
        return cdkRepository.save(cdk);
    }

    @Override
    public Flux<Cdk> saveAllCdks(Iterable<Cdk> cdks) {
        return cdkRepository.saveAll(cdks);
    }

    @Override
    public Mono<Page<CdkResponse>> listCdks(CdkQuery query, Pageable pageable) {
        // Each optional filter is added only when set, and all are ANDed; with none set, every row
        // matches.
        var criteria = new ArrayList<Criteria>();
        if (query.productVariantId() != null) {
            criteria.add(Criteria.where("product_variant_id").is(query.productVariantId()));
        }
        if (query.orderItemId() != null) {
            criteria.add(Criteria.where("order_item_id").is(query.orderItemId()));
        }
        if (StringUtils.hasText(query.keyword())) {
            // Matches codes that contain the keyword anywhere.
            criteria.add(Criteria.where("code").like("%" + query.keyword() + "%"));
        }
        if (!CollectionUtils.isEmpty(query.statuses())) {
            criteria.add(Criteria.where("status").in(query.statuses()));
        }

        // The same query drives the paged select, with pageable, and the count, without it, so the
        // total reflects the same filters.
        var q = Query.query(Criteria.from(criteria));
        return entityOperations.select(Cdk.class)
            .matching(q.with(pageable))
            .all()
            .collectList()
            .flatMap(cdks -> {
                var count = entityOperations.select(Cdk.class)
                    .matching(q)
                    .count();
                // The count Mono is subscribed only when the page contents cannot settle the total
                // on their own.
                return ReactivePageableExecutionUtils.getPage(cdks, pageable, count);
            })
            .map(page -> page.map(CdkResponse::fromEntity));
    }

    @Override
    public Mono<Void> deleteCdk(Long id) {
        return cdkRepository.deleteById(id);
    }

    @Override
    public Flux<CdkResponse> batchCreateCdks(CdkBatchCreateRequest request) {
        // Both checks throw IllegalArgumentException before anything is built.
        Assert.notNull(request.getProductVariantId(), "Product variant ID must not be null");
        Assert.notEmpty(request.getCdks(), "CDK list must not be empty");
        // One timestamp is shared by the whole batch. Expiry and remark come from the request,
        // while code, secret and capacity, which defaults to 1, come from each item. All new rows
        // start AVAILABLE.
        var now = this.clock.instant();
        return Flux.fromIterable(request.getCdks())
            .map(cdkItem -> {
                var cdk = new Cdk();
                cdk.setProductVariantId(request.getProductVariantId());
                cdk.setCode(cdkItem.getCode());
                cdk.setSecret(cdkItem.getSecret());
                cdk.setStatus(Cdk.CdkStatus.AVAILABLE);
                cdk.setExpireAt(request.getExpireAt());
                cdk.setRemark(request.getRemark());
                cdk.setCapacity(
                    cdkItem.getCapacity() != null ? cdkItem.getCapacity() : 1);
                cdk.setCreatedAt(now);
                return cdk;
            })
            .collectList()
            .flatMapMany(cdkRepository::saveAll)
            .map(CdkResponse::fromEntity);
    }

    @Override
    public Flux<CdkResponse> findByOrderItemId(Long orderItemId) {
        // Returns every CDK bound to the order item, mapped to responses; the result is empty when
        // none are bound.
        return cdkRepository.findByOrderItemId(orderItemId)
            .map(CdkResponse::fromEntity);
    }
}
