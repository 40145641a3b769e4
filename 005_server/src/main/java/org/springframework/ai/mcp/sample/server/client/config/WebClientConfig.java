package org.springframework.ai.mcp.sample.server.client.config;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.reactive.function.client.WebClientCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Provides the shared WebClient builder injected into the tool services.
 */
@Configuration
public class WebClientConfig {

	@Bean
	public WebClient.Builder webClient(ObjectProvider<WebClientCustomizer> customizers) {
		// A builder rather than a built client is exposed, so each caller can build its own client
		// from it. Boot's customizers give it the application's JSON codecs (ISO dates).
		WebClient.Builder builder = WebClient.builder();
		customizers.orderedStream().forEach(customizer -> customizer.customize(builder));
		return builder;
	}

}
