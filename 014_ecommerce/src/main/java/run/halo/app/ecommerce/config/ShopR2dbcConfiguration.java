/*
 * Sets up the shop's database from one URL. The connection factory is shared by a transaction
 * manager and a schema initializer, and the repositories are scanned from the package that holds
 * CdkRepository.
 */
package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactories;
import io.r2dbc.spi.ConnectionFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.r2dbc.config.AbstractR2dbcConfiguration;
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;
import org.springframework.r2dbc.connection.R2dbcTransactionManager;
import org.springframework.r2dbc.connection.init.ConnectionFactoryInitializer;
import org.springframework.r2dbc.connection.init.ResourceDatabasePopulator;
import org.springframework.transaction.ReactiveTransactionManager;

import run.halo.app.ecommerce.repository.CdkRepository;

/**
 * The shop's own database: R2DBC repositories, entity operations and transactions over the
 * connection URL {@code shop.r2dbc.url}; schema.sql creates the tables when missing.
 */
@Configuration
@EnableR2dbcRepositories(basePackageClasses = CdkRepository.class)
public class ShopR2dbcConfiguration extends AbstractR2dbcConfiguration {

    /**
     * Without the property, an H2 database named shop lives in memory, and DB_CLOSE_DELAY=-1 keeps
     * it for the life of the JVM instead of dropping it when the last connection closes.
     */
    @Value("${shop.r2dbc.url:r2dbc:h2:mem:///shop;DB_CLOSE_DELAY=-1}")
    private String url;

    @Override
    @Bean
    public ConnectionFactory connectionFactory() {
        return ConnectionFactories.get(url);
    }

    /**
     * Bound to the shop's factory, so transactions cover the same connections the repositories
     * use.
     */
    @Bean
    public ReactiveTransactionManager shopTransactionManager(ConnectionFactory connectionFactory) {
        return new R2dbcTransactionManager(connectionFactory);
    }

    @Bean
    public ConnectionFactoryInitializer shopSchemaInitializer(ConnectionFactory connectionFactory) {
        var initializer = new ConnectionFactoryInitializer();
        initializer.setConnectionFactory(connectionFactory);
        // The script runs on each start, so it must tolerate tables that already exist.
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")));
        return initializer;
    }
}
