package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Http.Reply;

/**
 * Stand-in for the shop's outside key servers: the remote CDK generator (POST /cdks, one key per
 * unit of the order item; {@code ?max=N} caps the answer) and the replenishment URL (POST
 * /replenish, {productVariantId, quantity}). Keys are made from the request and a counter. Start:
 * {@code java stubs.CdkServer [port]} (default 8093, or CDK_PORT).
 */
public final class CdkServer {

	private final AtomicInteger serial = new AtomicInteger();

	private List<Map<String, Object>> keys(String prefix, int count) {
		List<Map<String, Object>> keys = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			keys.add(Map.of("code", prefix + "-" + serial.incrementAndGet(), "secret",
					UUID.randomUUID().toString().substring(0, 8), "capacity", 1));
		}
		return keys;
	}

	public Http routes() {
		return new Http().route("POST", "/cdks", r -> {
			JsonNode item = r.body().path("orderItem");
			int quantity = item.path("quantity").asInt();
			int count = Math.min(quantity, Integer.parseInt(r.query().getOrDefault("max", "" + quantity)));
			return Reply.ok(keys("R" + item.path("id").asText() + "-" + r.body().at("/order/orderNo").asText(), count));
		})
			.route("POST", "/replenish", r -> Reply.ok(keys("P" + r.body().path("productVariantId").asText(),
					r.body().path("quantity").asInt())));
	}

	public HttpServer start(int port) {
		return routes().start(port);
	}

	public static void main(String[] args) {
		int port = Http.port(args, "CDK_PORT", 8093);
		new CdkServer().start(port);
		System.out.println("CDK server stand-in listening on http://127.0.0.1:" + port);
	}

}
