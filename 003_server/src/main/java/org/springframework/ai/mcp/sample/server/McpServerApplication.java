/*
 * Starts the Spring Boot application and publishes the tool services as tool callback providers.
 * Each @Bean wraps one or more injected service objects in a MethodToolCallbackProvider, which
 * reads their @Tool-annotated methods and exposes each one as a callable tool. Spring resolves
 * every bean-method parameter by type, so a service missing from the context stops startup. The
 * last bean groups ten tool objects into a single provider, and the other beans each hold one.
 */
package org.springframework.ai.mcp.sample.server;

import org.springframework.ai.mcp.sample.server.autenticacion.OtpToolService;
import org.springframework.ai.mcp.sample.server.tools.AgentRedirectTools;
import org.springframework.ai.mcp.sample.server.tools.AgentService;
import org.springframework.ai.mcp.sample.server.tools.BalanceTools;
import org.springframework.ai.mcp.sample.server.tools.CategoryTools;
import org.springframework.ai.mcp.sample.server.tools.CedulaValidationTool;
import org.springframework.ai.mcp.sample.server.tools.MenuTools;
import org.springframework.ai.mcp.sample.server.tools.PaymentTools;
import org.springframework.ai.mcp.sample.server.tools.ProductSearchTool;
import org.springframework.ai.mcp.sample.server.tools.canchas_padel.PadelToolServiceImpl;
import org.springframework.ai.mcp.sample.server.tools.creditos.CreditoToolService;
import org.springframework.ai.mcp.sample.server.tools.inversiones.InversionToolService;
import org.springframework.ai.mcp.sample.server.tools.mesas_restaurante.RestauranteTool;
import org.springframework.ai.mcp.sample.server.tools.service.PadelTool;
import org.springframework.ai.mcp.sample.server.tools.service.TransporteTool;
import org.springframework.ai.mcp.sample.server.whatsapp.WhatsAppToolService;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

/**
 * The fully qualified name generator names scanned components after their full class name, so
 * classes with the same simple name in different packages get distinct bean names instead of
 * clashing at startup.
 */
@SpringBootApplication(nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class)
public class McpServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(McpServerApplication.class, args);
	}

	@Bean
	public ToolCallbackProvider authTools(OtpToolService otpToolService) {
		// The parameter is typed by the interface, but the @Tool annotations sit on the
		// implementing class, and the provider inspects the object Spring actually injects.
		return MethodToolCallbackProvider.builder()
				.toolObjects(otpToolService)
				.build();
	}

	@Bean
	public ToolCallbackProvider creditoTools(CreditoToolService creditoToolService) {
		return MethodToolCallbackProvider.builder()
				.toolObjects(creditoToolService)
				.build();
	}

	@Bean
	public ToolCallbackProvider inversionTools(InversionToolService inversionToolService) {
		return MethodToolCallbackProvider.builder()
				.toolObjects(inversionToolService)
				.build();
	}

	/**
	 * Register the Restaurante Reservation Tools with the LLM.
	 */
	@Bean
	public ToolCallbackProvider restauranteToolService(RestauranteTool restauranteTool) {
		// Each call to this @Bean method builds one provider; as a singleton bean it runs once per
		// context.
		return MethodToolCallbackProvider.builder().toolObjects(restauranteTool).build();
	}

	/**
	 * Register the Padel Court Reservation Tools with the LLM.
	 */
	@Bean
	public ToolCallbackProvider padelToolService(PadelToolServiceImpl padelToolService) {
		// The dependency is the concrete implementation class, not an interface, so only that
		// class satisfies it.
		return MethodToolCallbackProvider.builder().toolObjects(padelToolService).build();
	}

	@Bean
	public ToolCallbackProvider whatsappTools(WhatsAppToolService whatsAppToolService) {
		return MethodToolCallbackProvider.builder().toolObjects(whatsAppToolService).build();
	}

	@Bean
	public ToolCallbackProvider marcimexTools(AgentRedirectTools agentRedirectTools, AgentService agentService,
			BalanceTools balanceTools, CategoryTools categoryTools, CedulaValidationTool cedulaValidationTool,
			MenuTools menuTools, PaymentTools paymentTools, ProductSearchTool productSearchTool, PadelTool padelTool,
			TransporteTool transporteTool) {
		// Tools are named after their methods unless @Tool sets a name, so method names across
		// these ten objects must not overlap within the one provider.
		return MethodToolCallbackProvider.builder()
				.toolObjects(agentRedirectTools, agentService, balanceTools, categoryTools, cedulaValidationTool,
						menuTools, paymentTools, productSearchTool, padelTool, transporteTool)
				.build();
	}
}
