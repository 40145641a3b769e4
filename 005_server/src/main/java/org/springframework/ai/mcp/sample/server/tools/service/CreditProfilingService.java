/*
 * Posts a client's id number and birth date as JSON to a profiling endpoint and waits for the
 * reply. It then fills the reply's segment and approved limit into a fixed text block. The block
 * is the string result.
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
 * Asks the credit bureau for a client's credit profile and writes it as text for the agent.
 */
@Service
@RequiredArgsConstructor
public class CreditProfilingService {

	/**
	 * Each call builds a new WebClient from this shared builder.
	 */
	private final WebClient.Builder webClientBuilder;
	/**
	 * Supplies the base URL property, to which the /perfilamiento path is appended.
	 */
	private final Environment env;

	public String perfilarCliente(String cedula, String fechaNacimiento) {
		// block() holds the calling thread for up to 10 seconds. A timeout or an error status ends
		// the call with an exception instead of a profile.
		Map<String, Object> perfil = webClientBuilder.build()
				.post()
				.uri(env.getProperty("api.marcimex") + "/perfilamiento")
				.bodyValue(Map.of("cedula", cedula, "fecha_nacimiento", fechaNacimiento))
				.retrieve()
				.bodyToMono(new ParameterizedTypeReference<Map<String, Object>>() {
				})
				.timeout(Duration.ofSeconds(10))
				.block();
		// A key missing from the reply prints as null, since Map.get returns null and %s formats
		// it that way.
		return """
				PERFILAMIENTO CREDITICIO
				─────────────────────────────
				🪪 Cédula:            %s
				🎂 Fecha nacimiento:  %s
				📈 Segmento:          %s
				💰 Cupo aprobado:     %s""".formatted(cedula, fechaNacimiento, perfil.get("segmento"), perfil.get("cupo"));
	}

}
