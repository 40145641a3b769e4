/*
 * Reads a client's current debt with a blocking GET to the back end, whose base URL comes from the
 * environment property api.marcimex, and returns the JSON body as a map.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.time.Duration;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Reads a client's current debt from the collections system.
 */
@Service
@RequiredArgsConstructor
public class BalanceService {

	private final WebClient.Builder webClientBuilder;
	private final Environment env;

	/**
	 * Both arguments fill URI template variables and are encoded. The call waits at most ten
	 * seconds. An error status is thrown by retrieve(), and an empty body gives null.
	 */
	public Map<String, Object> consultarSaldo(String nroIde, String fechaNacimiento) {
		return webClientBuilder.build()
				.get()
				.uri(env.getProperty("api.marcimex") + "/saldo/{nroIde}?fecha_nacimiento={fecha}", nroIde, fechaNacimiento)
				.retrieve()
				.bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {
				})
				.timeout(Duration.ofSeconds(10))
				.block();
	}

}
