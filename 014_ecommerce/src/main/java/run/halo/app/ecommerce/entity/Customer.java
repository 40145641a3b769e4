/*
 * Maps a row of the customers table to an id, a name and an email.
 */
package run.halo.app.ecommerce.entity;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Table("customers")
public class Customer {

    @Id
    private Long id;

    private String name;

    private String email;
}
