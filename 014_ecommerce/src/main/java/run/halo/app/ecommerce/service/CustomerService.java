/*
 * Looks up one customer by its id as a reactive Mono.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

public interface CustomerService {

    Mono<Customer> findById(Long id);
}
