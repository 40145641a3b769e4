/*
 * Turns a Customer entity into the id, name and email sent in a remote key request.
 */
package run.halo.app.ecommerce.delivery;

import run.halo.app.ecommerce.entity.Customer;

public record CustomerBody(Long id, String name, String email) {

    public static CustomerBody from(Customer customer) {
        return new CustomerBody(customer.getId(), customer.getName(), customer.getEmail());
    }
}
