package stubs;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.InputResponses;
import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.modern.server.feature.McpChangeFeed;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.modern.server.feature.McpSyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.ServerChange;
import io.modelcontextprotocol.modern.server.feature.ToolsFeature;
import io.modelcontextprotocol.modern.server.feature.ToolsPage;
import io.modelcontextprotocol.modern.server.transport.HttpServletMcpTransport;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * Stand-in for an MCP server speaking the MODERN streamable HTTP protocol, built on
 * mcp-core's server side in an embedded Tomcat on 127.0.0.1 (MCP_PORT, default 8095),
 * endpoint {@code /mcp}. Tools: {@code sum} (adds its numbers, one progress report each),
 * {@code greet} (asks the client for a name by form elicitation) and
 * {@code make_multiplier} (adds a tool {@code times_<factor>} and tells listening clients
 * that the tool list changed).
 */
public final class ModernMcpServer {

	private static final McpJsonMapper JSON = McpJsonDefaults.getMapper();

	private final Map<String, McpSyncTool> tools = new ConcurrentSkipListMap<>();

	private final McpChangeFeed changes = new McpChangeFeed();

	private final Tomcat tomcat = new Tomcat();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getenv().getOrDefault("MCP_PORT", "8095"));
		System.out.println("Modern MCP stand-in on http://127.0.0.1:" + start(port).port() + "/mcp");
	}

	/** Starts a server; port 0 takes a free one. */
	public static ModernMcpServer start(int port) throws Exception {
		ModernMcpServer server = new ModernMcpServer();
		server.add("sum", "Adds the numbers", "{\"type\":\"object\",\"properties\":{\"numbers\":{\"type\":\"array\",\"items\":{\"type\":\"number\"}}},\"required\":[\"numbers\"]}",
				(context, request) -> server.sum(request));
		server.add("greet", "Greets the user, asking for the name", "{\"type\":\"object\"}",
				(context, request) -> greet(request));
		server.add("make_multiplier", "Adds a tool times_<factor>", "{\"type\":\"object\",\"properties\":{\"factor\":{\"type\":\"integer\"}},\"required\":[\"factor\"]}",
				(context, request) -> server.makeMultiplier(request));
		McpServer mcp = McpServer.builder()
			.serverInfo(McpSchema.Implementation.builder("modern-stub", "1.0").build())
			.feature(ToolsFeature.ofSync(server.repository()))
			.subscriptions(server.changes)
			.build();

		Connector connector = new Connector();
		connector.setPort(port);
		connector.setProperty("address", "127.0.0.1");
		server.tomcat.setConnector(connector);
		server.tomcat.setBaseDir(Files.createTempDirectory("mcp-stub").toString());
		Context context = server.tomcat.addContext("", null);
		Tomcat.addServlet(context, "mcp", HttpServletMcpTransport.builder(mcp).build()).setAsyncSupported(true);
		context.addServletMappingDecoded("/mcp", "mcp");
		server.tomcat.start();
		return server;
	}

	public int port() {
		return this.tomcat.getConnector().getLocalPort();
	}

	public void stop() throws Exception {
		this.tomcat.stop();
		this.tomcat.destroy();
	}

	private McpSyncToolRepository repository() {
		return new McpSyncToolRepository() {
			@Override
			public ToolsPage list(McpRequestContext context, String cursor) {
				// The cursor argument is ignored and no next cursor is given, so each listing
				// returns every tool in one page, in name order from the sorted map. MCP's
				// tools/list, by contrast, lets a server split its list into pages by cursor.
				return ToolsPage.of(ModernMcpServer.this.tools.values().stream().map(McpSyncTool::definition).toList());
			}

			@Override
			public McpSyncTool find(McpRequestContext context, String name) {
				return ModernMcpServer.this.tools.get(name);
			}
		};
	}

	private void add(String name, String description, String inputSchema, McpSyncTool.Handler handler) {
		McpSchema.Tool tool = McpSchema.Tool.builder(name, JSON, inputSchema).description(description).build();
		this.tools.put(name, McpSyncTool.of(tool, handler));
	}

	private McpSyncResponse<McpSchema.CallToolOutcome> sum(McpSchema.CallToolRequest request) {
		List<?> numbers = (List<?>) request.arguments().get("numbers");
		return McpSyncResponse.streaming(notifier -> {
			double sum = 0;
			for (int i = 0; i < numbers.size(); i++) {
				sum += ((Number) numbers.get(i)).doubleValue();
				notifier.progress(i + 1, (double) numbers.size(), "added " + numbers.get(i));
			}
			return text(format(sum));
		});
	}

	private static McpSyncResponse<McpSchema.CallToolOutcome> greet(McpSchema.CallToolRequest request) {
		McpSchema.ElicitResult answer = request.inputResponses() == null ? null
				: InputResponses.get(request.inputResponses(), "name", McpSchema.ElicitResult.class, JSON);
		if (answer == null) {
			return McpSyncResponse.result(McpSchema.InputRequiredResult.builder()
				.elicit("name", McpSchema.ElicitFormRequest.builder("What is your name?", Map.of("type", "object",
						"properties", Map.of("name", Map.of("type", "string")), "required", List.of("name")))
					.build())
				.build());
		}
		if (answer.action() != McpSchema.ElicitResult.Action.ACCEPT) {
			return McpSyncResponse.result(text("Hello, stranger!"));
		}
		return McpSyncResponse.result(text("Hello, " + answer.content().get("name") + "!"));
	}

	private McpSyncResponse<McpSchema.CallToolOutcome> makeMultiplier(McpSchema.CallToolRequest request) {
		long factor = ((Number) request.arguments().get("factor")).longValue();
		String name = "times_" + factor;
		add(name, "Multiplies x by " + factor, "{\"type\":\"object\",\"properties\":{\"x\":{\"type\":\"number\"}},\"required\":[\"x\"]}",
				(context, call) -> McpSyncResponse
					.result(text(format(((Number) call.arguments().get("x")).doubleValue() * factor))));
		this.changes.broadcast(new ServerChange.ToolsListChanged());
		return McpSyncResponse.result(text("added " + name));
	}

	private static McpSchema.CallToolResult text(String text) {
		return McpSchema.CallToolResult.builder().addContent(McpSchema.TextContent.builder(text).build()).build();
	}

	private static String format(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

}
