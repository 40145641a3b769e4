package stubs.host;

import java.util.Arrays;

import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;

import run.halo.app.ecommerce.EcommercePlugin;
import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.CdkBatchCreateRequest;
import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.service.CdkService;

/**
 * Stand-in for the shop's order flow: loads the shop plug-in as the host would, puts the given
 * keys in a variant's pool, places an order for a quantity and runs the CDK delivery handler,
 * then prints the keys sold. Usage: {@code ShopDelivery <pool|remote> <variantId> <quantity>
 * [code ...]}; the key servers are taken from CDK_REMOTE_URL and CDK_REPLENISH_URL when set.
 */
public final class ShopDelivery {

	public static void main(String[] args) {
		try (var plugin = PluginLoader.load(null, "ecommerce", EcommercePlugin.class)) {
			long variant = Long.parseLong(args[1]);
			int quantity = Integer.parseInt(args[2]);
			var cdks = plugin.getBean(CdkService.class);
			var template = plugin.getBean(R2dbcEntityTemplate.class);
			if (args.length > 3) {
				var request = new CdkBatchCreateRequest();
				request.setProductVariantId(variant);
				request.setCdks(Arrays.stream(args, 3, args.length).map(code -> {
					var item = new CdkBatchCreateRequest.CdkItem();
					item.setCode(code);
					return item;
				}).toList());
				cdks.batchCreateCdks(request).blockLast();
			}
			var customer = new Customer();
			customer.setName("Ana");
			customer.setEmail("ana@example.org");
			var order = new Order();
			order.setOrderNo("NO-" + System.currentTimeMillis());
			order.setCustomerId(template.insert(customer).block().getId());
			var item = new OrderItem();
			item.setOrderId(template.insert(order).block().getId());
			item.setProductVariantId(variant);
			item.setQuantity(quantity);
			item = template.insert(item).block();

			var config = new CdkDeliveryConfig();
			config.setIsEnabled(true);
			config.setGenerator(CdkDeliveryConfig.CdkGenerator.valueOf(args[0].toUpperCase()));
			config.setRemoteServerConfig(new CdkDeliveryConfig.RemoteServerConfig(System.getenv("CDK_REMOTE_URL"), null));
			config.setReplenishmentConfig(new CdkDeliveryConfig.ReplenishmentConfig(System.getenv("CDK_REPLENISH_URL"), 1, 2));
			var handler = plugin.getBeansOfType(VirtualDeliveryHandler.class).values().stream()
				.filter(h -> h.supports(VirtualDeliveryConfig.DeliveryType.CDK))
				.findFirst()
				.orElseThrow();
			handler.deliver(item, config).block();
			cdks.findByOrderItemId(item.getId())
				.doOnNext(cdk -> System.out.println("SOLD " + cdk.code() + " (capacity " + cdk.capacity() + ", order "
						+ cdk.orderId() + ", at " + cdk.soldAt() + ")"))
				.blockLast();
		}
	}

}
