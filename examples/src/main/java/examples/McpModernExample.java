/*
 * Starts a non-web Boot application configured from mcp-modern properties, then uses each MCP sync
 * connection it builds. Every connection calls sum. The connection named calc also calls greet and
 * make_multiplier, waits up to 20 seconds for a tool list delivered to toolsChanged, then calls
 * times_3. Annotated methods answer calc's elicitation with a fixed name, print its progress and
 * queue its tool lists, and a bean scopes clients to one per thread.
 */
package examples;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.client.McpSyncClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.ai.mcp.annotation.McpElicitation;
import org.springframework.ai.mcp.annotation.McpProgress;
import org.springframework.ai.mcp.annotation.McpToolListChanged;
import org.springframework.ai.mcp.modern.client.SyncModernMcpClientScope;
import org.springframework.ai.mcp.modern.client.SyncModernMcpConnection;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * A Boot application with MODERN MCP connections (mcp-modern.properties) to the stand-in
 * server: calls its tools in each client scope, answers its elicitation, prints its
 * progress and the tool list a {@code @McpToolListChanged} method receives.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class McpModernExample {

	/**
	 * Hands tool lists from the notification callback to main; offer drops a list instead of
	 * blocking once four are waiting.
	 */
	private final BlockingQueue<List<String>> toolLists = new ArrayBlockingQueue<>(4);

	public static void main(String[] args) throws Exception {
		// Try-with-resources closes the context when main ends, and spring.config.name makes Boot
		// read mcp-modern.properties instead of application.properties.
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(McpModernExample.class)
			.web(WebApplicationType.NONE)
			.properties("spring.config.name=mcp-modern")
			.run(args)) {
			McpModernExample example = context.getBean(McpModernExample.class);
			@SuppressWarnings("unchecked")
			List<SyncModernMcpConnection> connections = context.getBean("modernMcpSyncConnections", List.class);
			for (SyncModernMcpConnection connection : connections) {
				// The arguments mix integers and a decimal, and their sum is 6.5.
				System.out.println(connection.info().name() + ": sum [1, 2, 3.5] = "
						+ text(connection.applicationClient().tool("sum").arguments(Map.of("numbers", List.of(1, 2, 3.5))).call()));
			}
			// orElseThrow ends the run if no connection is named calc.
			McpSyncClient calc = connections.stream().filter(c -> c.info().name().equals("calc")).findFirst().orElseThrow().applicationClient();
			System.out.println("greet: " + text(calc.tool("greet").call()));
			System.out.println("make_multiplier 3: " + text(calc.tool("make_multiplier").arguments(Map.of("factor", 3)).call()));
			// poll returns null if no list arrives within 20 seconds, and times_3 is called only
			// after this wait.
			System.out.println("@McpToolListChanged received: " + example.toolLists.poll(20, TimeUnit.SECONDS));
			System.out.println("times_3 x=14: " + text(calc.tool("times_3").arguments(Map.of("x", 14)).call()));
		}
	}

	private static String text(McpSchema.CallToolResult result) {
		// Takes the first content item as text; other content types fail the cast, and an empty
		// result throws IndexOutOfBoundsException.
		return ((McpSchema.TextContent) result.content().get(0)).text();
	}

	/** The CUSTOM scope: one client per thread. */
	@Bean
	SyncModernMcpClientScope clientPerThread() {
		// Keyed by thread, so each thread reuses its own client; entries are never removed from
		// the map.
		Map<Thread, McpSyncClient> clients = new ConcurrentHashMap<>();
		// computeIfAbsent calls factory.get only on a thread's first request.
		return (info, factory) -> clients.computeIfAbsent(Thread.currentThread(), thread -> factory.get());
	}

	/**
	 * Only tool list notifications from the calc client reach this method.
	 */
	@McpToolListChanged(clients = "calc")
	public void toolsChanged(List<McpSchema.Tool> tools) {
		// offer never blocks the notification thread, and a fifth list arriving while four wait is
		// dropped.
		this.toolLists.offer(tools.stream().map(McpSchema.Tool::name).toList());
	}

	@McpElicitation(clients = "calc")
	public McpSchema.ElicitResult askName(McpSchema.ElicitFormRequest request) {
		// Always accepts with the name Ada, whatever the request asks.
		System.out.println("elicitation asked: " + request.message() + " -> Ada");
		return McpSchema.ElicitResult.accept(Map.of("name", "Ada"));
	}

	@McpProgress(clients = "calc")
	public void progress(McpSchema.ProgressParams progress) {
		// Prints the current progress over the total with the server's message.
		System.out.println("progress " + progress.progress() + "/" + progress.total() + ": " + progress.message());
	}

}
