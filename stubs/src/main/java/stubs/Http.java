/*
 * Sends each request to the first registered route whose method is equal and whose regex matches
 * the whole path. The handler gets the regex groups, the URL-decoded query and the parsed JSON
 * body, which is MissingNode when the body is empty; for a repeated query key, the last value
 * wins. A handler exception becomes a 400 reply carrying its message, and no matching route gives
 * 404. Stream replies are sent with unknown length and flushed part by part, and handlers run on a
 * cached pool of daemon threads.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in plumbing: a tiny JSON router over the JDK's HTTP server, bound to 127.0.0.1 only. The
 * stand-ins of this folder are built on it.
 */
public final class Http {

	public static final ObjectMapper JSON = new ObjectMapper().findAndRegisterModules();

	/** One request: the path's regex groups, the decoded query and the JSON body (missing if none). */
	public record Request(String method, Matcher path, Map<String, String> query, JsonNode body, HttpExchange exchange) {

		public String group(int i) {
			return path.group(i);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

	}

	/** A reply: JSON of a body, or a stream of raw text parts written as they come. */
	public record Reply(int status, Object body, String contentType, Consumer<Consumer<String>> stream) {

		public static Reply json(int status, Object body) {
			return new Reply(status, body, "application/json", null);
		}

		public static Reply ok(Object body) {
			return json(200, body);
		}

		public static Reply error(int status, String detail) {
			return json(status, Map.of("detail", detail));
		}

		public static Reply stream(String contentType, Consumer<Consumer<String>> writer) {
			return new Reply(200, null, contentType, writer);
		}

	}

	public interface Handler {

		Reply handle(Request request) throws Exception;

	}

	private record Route(String method, Pattern pattern, Handler handler) {
	}

	private final List<Route> routes = new ArrayList<>();

	public Http route(String method, String regex, Handler handler) {
		routes.add(new Route(method, Pattern.compile(regex), handler));
		return this;
	}

	public HttpServer start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.setExecutor(Executors.newCachedThreadPool(task -> {
				Thread thread = new Thread(task);
				thread.setDaemon(true);
				return thread;
			}));
			server.createContext("/", this::serve);
			server.start();
			return server;
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			Reply reply = null;
			for (Route route : routes) {
				Matcher m = route.pattern.matcher(path);
				if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
					byte[] raw = exchange.getRequestBody().readAllBytes();
					JsonNode body = raw.length == 0 ? MissingNode.getInstance() : JSON.readTree(raw);
					try {
						reply = route.handler.handle(
								new Request(exchange.getRequestMethod(), m, query(exchange), body, exchange));
					}
					catch (Exception e) {
						reply = Reply.error(400, String.valueOf(e.getMessage()));
					}
					break;
				}
			}
			if (reply == null) {
				reply = Reply.error(404, "no route for " + exchange.getRequestMethod() + " " + path);
			}
			exchange.getResponseHeaders().set("Content-Type", reply.contentType());
			if (reply.stream() != null) {
				exchange.sendResponseHeaders(reply.status(), 0);
				OutputStream out = exchange.getResponseBody();
				reply.stream().accept(part -> {
					try {
						out.write(part.getBytes(StandardCharsets.UTF_8));
						out.flush();
					}
					catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
				return;
			}
			byte[] bytes = reply.body() instanceof String s && !reply.contentType().contains("json")
					? s.getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(reply.body());
			exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static int port(String[] args, String env, int fallback) {
		if (args.length > 0) {
			return Integer.parseInt(args[0]);
		}
		String value = System.getenv(env);
		return value != null ? Integer.parseInt(value) : fallback;
	}

}
