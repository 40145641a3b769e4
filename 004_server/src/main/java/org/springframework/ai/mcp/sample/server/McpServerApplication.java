package org.springframework.ai.mcp.sample.server;

import org.springframework.ai.mcp.sample.server.tools.canchas_padel.PadelToolServiceImpl;
import org.springframework.ai.mcp.sample.server.tools.mesas_restaurante.RestauranteTool;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class McpServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(McpServerApplication.class, args);
	}

	/**
	 * Register the Restaurante Reservation Tools with the LLM.
	 */
	@Bean
	public ToolCallbackProvider restauranteToolService(RestauranteTool restauranteTool) {
		return MethodToolCallbackProvider.builder().toolObjects(restauranteTool).build();
	}

	/**
	 * Register the Padel Court Reservation Tools with the LLM.
	 */
	@Bean
	public ToolCallbackProvider padelToolService(PadelToolServiceImpl padelToolService) {
		return MethodToolCallbackProvider.builder().toolObjects(padelToolService).build();
	}

}
