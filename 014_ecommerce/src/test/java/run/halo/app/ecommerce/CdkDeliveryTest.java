/*
 * Runs the key pool and the CDK delivery handler against an in-memory H2 database and a local HTTP
 * key server. Host scans the ecommerce packages and adds a PluginContext bean. The key server
 * starts once on a free port before all tests and stops after them. Helpers insert key batches
 * through the service and order rows straight through the template. Each test uses its own product
 * variant number, so tests sharing the database do not see each other's keys.
 */
package run.halo.app.ecommerce;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.web.server.ServerWebInputException;
import reactor.test.StepVerifier;
import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Cdk;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkQuery;
import run.halo.app.ecommerce.model.CdkResponse;
import run.halo.app.ecommerce.service.CdkService;
import run.halo.app.plugin.PluginContext;
import stubs.CdkServer;

import static org.assertj.core.api.Assertions.assertThat;

/** The plug-in's context as the host builds it, over an in-memory H2 database. */
@SpringJUnitConfig(CdkDeliveryTest.Host.class)
@TestPropertySource(properties = "shop.r2dbc.url=r2dbc:h2:mem:///cdk-test;DB_CLOSE_DELAY=-1")
class CdkDeliveryTest {

	/**
	 * Component scanning picks up every bean under run.halo.app.ecommerce, and the one bean here
	 * adds a PluginContext in development mode.
	 */
	@Configuration
	@ComponentScan("run.halo.app.ecommerce")
	static class Host {

		@Bean
		PluginContext pluginContext() {
			return new PluginContext("ecommerce", "ecommerce-configmap", "0.1.0", org.pf4j.RuntimeMode.DEVELOPMENT);
		}

	}

	static HttpServer keyServer;

	@Autowired
	CdkService cdkService;

	@Autowired
	List<VirtualDeliveryHandler> handlers;

	@Autowired
	R2dbcEntityTemplate template;

	@BeforeAll
	static void startKeyServer() {
		// Port 0 lets the system pick a free port, and keyServer(path) reads the real port back.
		keyServer = new CdkServer().start(0);
	}

	@AfterAll
	static void stopKeyServer() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		keyServer.stop(0);
	}

	static String keyServer(String path) {
		return "http://127.0.0.1:" + keyServer.getAddress().getPort() + path;
	}

	/**
	 * Adds one key per given capacity for the variant and blocks until all are stored; create(20,
	 * 2, 2, 2) adds three keys of capacity 2, each remarked "batch 20".
	 */
	List<CdkResponse> create(long variant, int... capacities) {
		var request = new CdkBatchCreateRequest();
		request.setProductVariantId(variant);
		request.setRemark("batch " + variant);
		request.setCdks(java.util.Arrays.stream(capacities).mapToObj(c -> {
			var item = new CdkBatchCreateRequest.CdkItem();
			// System.nanoTime keeps codes distinct even for equal capacities, and the C<capacity>
			// part lets a keyword search pick keys by capacity, as "C3" does below.
			item.setCode("V" + variant + "-C" + c + "-" + System.nanoTime());
			item.setCapacity(c);
			return item;
		}).toList());
		return cdkService.batchCreateCdks(request).collectList().block();
	}

	/**
	 * Inserts a new customer, order and order item on each call and returns the item with its
	 * generated ids.
	 */
	OrderItem orderItem(long variant, int quantity) {
		var customer = new Customer();
		customer.setName("Ana");
		customer.setEmail("ana@example.org");
		// Takes the inserted entity back so its generated id can be set on the order.
		customer = template.insert(customer).block();
		var order = new Order();
		order.setOrderNo("NO" + System.nanoTime());
		order.setCustomerId(customer.getId());
		order = template.insert(order).block();
		var item = new OrderItem();
		item.setOrderId(order.getId());
		item.setProductVariantId(variant);
		item.setQuantity(quantity);
		return template.insert(item).block();
	}

	/**
	 * Picks the first handler that supports CDK delivery and throws NoSuchElementException if none
	 * is registered.
	 */
	VirtualDeliveryHandler cdkHandler() {
		return handlers.stream().filter(h -> h.supports(VirtualDeliveryConfig.DeliveryType.CDK)).findFirst().orElseThrow();
	}

	/**
	 * Lists the keys now tied to this order item, that is, the ones sold to it.
	 */
	List<CdkResponse> sold(OrderItem item) {
		return cdkService.findByOrderItemId(item.getId()).collectList().block();
	}

	@Test
	void poolIsCreatedListedSavedAndDeleted() {
		// Three keys of capacity 1, 1 and 3 for variant 10.
		var created = create(10, 1, 1, 3);
		assertThat(created).allMatch(c -> c.status() == Cdk.CdkStatus.AVAILABLE && c.remark().equals("batch 10"));
		// Only the capacity-3 key has "C3" in its code, so exactly one of the three matches.
		var page = cdkService.listCdks(new CdkQuery(10L, null, "C3", List.of(Cdk.CdkStatus.AVAILABLE)),
				PageRequest.of(0, 10)).block();
		assertThat(page.getTotalElements()).isEqualTo(1);
		assertThat(page.getContent().get(0).capacity()).isEqualTo(3);

		// Loads the entity itself, since saveCdk takes a Cdk rather than a response.
		var cdk = template.selectOne(org.springframework.data.relational.core.query.Query.query(
				org.springframework.data.relational.core.query.Criteria.where("id").is(created.get(0).id())), Cdk.class)
			.block();
		cdk.setRemark("edited");
		assertThat(cdkService.saveCdk(cdk).block().getRemark()).isEqualTo("edited");
		// After one of the three is deleted, the query with only the variant set counts two.
		cdkService.deleteCdk(created.get(1).id()).block();
		assertThat(cdkService.listCdks(new CdkQuery(10L, null, null, null), PageRequest.of(0, 10)).block()
			.getTotalElements()).isEqualTo(2);
	}

	@Test
	void allocationSumsCapacityAndMarksSoldOrRefusesAShortfall() {
		// Three keys of capacity 2 give 6 units for variant 20.
		create(20, 2, 2, 2);
		var item = orderItem(20, 3);
		// Quantity 3 needs two keys: the first covers 2 units and the second covers the remaining
		// 1, so two ids are emitted.
		StepVerifier.create(cdkService.allocateCdks(20L, item.getId(), item.getOrderId(), 3)).expectNextCount(2)
			.verifyComplete();
		// Both keys carry the SOLD status, the order id and a sale time.
		assertThat(sold(item)).hasSize(2)
			.allMatch(c -> c.status() == Cdk.CdkStatus.SOLD && c.orderId().equals(item.getOrderId()) && c.soldAt() != null);
		// Only one key with 2 units is left, short of 3, so this allocation must fail with
		// ServerWebInputException.
		StepVerifier.create(cdkService.allocateCdks(20L, 99L, 99L, 3)).expectError(ServerWebInputException.class)
			.verify();
		// The refused allocation leaves the last key available.
		assertThat(cdkService.listCdks(new CdkQuery(20L, null, null, List.of(Cdk.CdkStatus.AVAILABLE)),
				PageRequest.of(0, 10)).block().getTotalElements()).isEqualTo(1);
	}

	@Test
	void handlerDeliversFromThePool() {
		// Two capacity-1 keys exactly cover the quantity of 2.
		create(30, 1, 1);
		var item = orderItem(30, 2);
		var config = new CdkDeliveryConfig();
		config.setIsEnabled(true);
		config.setGenerator(CdkDeliveryConfig.CdkGenerator.POOL);
		// With the POOL generator and no replenishment settings, both pool keys end up sold to the
		// item.
		cdkHandler().deliver(item, config).block();
		assertThat(sold(item)).hasSize(2);
	}

	@Test
	void handlerDeliversFromTheRemoteGeneratorAndRefusesTooFewKeys() {
		// Variant 40 has no pool keys, so the sold keys can only come from the remote server.
		var item = orderItem(40, 2);
		var config = new CdkDeliveryConfig();
		config.setIsEnabled(true);
		config.setGenerator(CdkDeliveryConfig.CdkGenerator.REMOTE);
		// Token "t" goes out as a bearer header through RemoteCdkClient.
		config.setRemoteServerConfig(new CdkDeliveryConfig.RemoteServerConfig(keyServer("/cdks"), "t"));
		cdkHandler().deliver(item, config).block();
		// The key server's codes start with R followed by the order item id, which shows the sold
		// keys belong to this request.
		assertThat(sold(item)).hasSize(2).allMatch(c -> c.code().startsWith("R" + item.getId()));

		var shortItem = orderItem(40, 2);
		// The max=1 query is expected to make the server return too few keys for a quantity of 2;
		// the null token sends no Authorization header.
		config.setRemoteServerConfig(new CdkDeliveryConfig.RemoteServerConfig(keyServer("/cdks?max=1"), null));
		StepVerifier.create(cdkHandler().deliver(shortItem, config)).expectError(ServerWebInputException.class).verify();
		assertThat(sold(shortItem)).isEmpty();
	}

	@Test
	void handlerReplenishesOnceWhenThePoolRunsShort() {
		// One capacity-1 key cannot cover quantity 3 by itself.
		create(50, 1);
		var item = orderItem(50, 3);
		var config = new CdkDeliveryConfig();
		config.setIsEnabled(true);
		config.setGenerator(CdkDeliveryConfig.CdkGenerator.POOL);
		// The replenish URL, with threshold 2 and batch size 1, supplies keys whose codes begin
		// with P50.
		config.setReplenishmentConfig(new CdkDeliveryConfig.ReplenishmentConfig(keyServer("/replenish"), 2, 1));
		cdkHandler().deliver(item, config).block();
		// At least one sold key came from replenishment, so the pool was topped up before the
		// allocation.
		assertThat(sold(item)).extracting(c -> c.code().substring(0, 3)).contains("P50");
		// topped up again after the sale, since fewer than the threshold stayed available
		assertThat(cdkService.listCdks(new CdkQuery(50L, null, "P50", List.of(Cdk.CdkStatus.AVAILABLE)),
				PageRequest.of(0, 10)).block().getTotalElements()).isEqualTo(1);

		// With replenishment off, the pool of variant 50 cannot cover 5 units, so delivery must
		// fail.
		config.setReplenishmentConfig(null);
		StepVerifier.create(cdkHandler().deliver(orderItem(50, 5), config)).expectError(ServerWebInputException.class)
			.verify();
	}

}
