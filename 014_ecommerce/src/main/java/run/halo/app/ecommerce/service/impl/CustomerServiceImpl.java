/*
 * Finds a customer with a single select on the id column through R2dbcEntityOperations.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.service.CustomerService;

@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final R2dbcEntityOperations entityOperations;

    @Override
    public Mono<Customer> findById(Long id) {
        // selectOne completes empty when no row has this id, so callers get an empty Mono rather
        // than null.
        return entityOperations.selectOne(Query.query(Criteria.where("id").is(id)), Customer.class);
    }
}
