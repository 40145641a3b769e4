package org.springframework.ai.mcp.sample.server.client.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Provides the shared WebClient builder injected into the transport tool service.
 */
@Configuration
public class WebClientConfig {

	@Bean
	public WebClient.Builder webClient() {
		// A builder rather than a built client is exposed, so each caller can build its own client
		// from it.
		return WebClient.builder();
	}

}
