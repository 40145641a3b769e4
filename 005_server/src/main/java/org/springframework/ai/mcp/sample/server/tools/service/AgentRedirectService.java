package org.springframework.ai.mcp.sample.server.tools.service;

import java.time.Duration;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Hands a conversation over to a human agent on the customer-service platform.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentRedirectService {

	private final WebClient.Builder webClientBuilder;
	private final Environment env;

	/**
	 * Posts the message for the agent and returns the platform's HTTP status code; an error status
	 * is thrown as WebClientResponseException.
	 */
	public int redirectionAgent(String mensaje, String platformId, String usuario) {
		String url = env.getProperty("api.marcimex") + "/agentes/redireccion";
		log.info("Redirigiendo conversación {} de {} a un agente en {}", platformId, usuario, url);
		return webClientBuilder.build()
				.post()
				.uri(url)
				.bodyValue(Map.of("platformId", platformId, "usuario", usuario, "mensaje", mensaje))
				.retrieve()
				.toBodilessEntity()
				.timeout(Duration.ofSeconds(10))
				.block()
				.getStatusCode()
				.value();
	}

}
