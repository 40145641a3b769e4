/*
 * Exposes two model-callable tools that POST to a transport REST API. For each new order, it also
 * sends a WhatsApp interactive message to every carrier the API lists. Each call builds a fresh
 * WebClient from the shared injected builder, blocks for the reply with a timeout, and rethrows
 * any exception as a RuntimeException after logging it. registerNewOrder runs in this order:
 * create the order, fetch the carriers, then send one message per carrier. The notification step
 * absorbs its own send errors, so a created order is returned even when no message goes out.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * Implementación de las herramientas que interactúan con la API de FastAPI
 * y servicios externos como WhatsApp. Utiliza WebClient para comunicación reactiva.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class TransporteToolServiceImpl implements TransporteTool {

	/**
	 * These final fields get a Lombok-generated constructor, through which Spring injects the
	 * shared builder and the Environment.
	 */
	private final WebClient.Builder webClientBuilder;
	private final Environment env; // Lombok se encarga de esto

	private String getFastApiBaseUrl() {
		return env.getProperty("api.lhia.transporte", "http://localhost:8002");
	}

	// ~================================================================~
	// ~ 2. TRANSPORTISTA Y VEHÍCULO ~
	// ~================================================================~

	@Override
	@Tool(description = "Registra un nuevo transportista y su vehículo en la red. Úsese solo cuando el usuario solicita registrarse.")
	public TransportistaResponse registerNewTransporter(Transportista newTransporter, Vehiculo newVehiculo) {

		final String url = getFastApiBaseUrl() + "/transportistas/register";
		log.info("🟦 Registrando transportista en {}", url);

		// Transportista y vehículo se envían como un solo objeto.
		final TransporterRegistrationBody requestBody =
				new TransporterRegistrationBody(newTransporter, newVehiculo);

		// block() waits up to 10 seconds. A non-2xx status raises WebClientResponseException from
		// retrieve(), while a timeout or a connection error reaches the general catch.
		try {
			TransportistaResponse response = webClientBuilder.build()
					.post()
					.uri(url)
					.bodyValue(requestBody)
					.retrieve()
					.bodyToMono(TransportistaResponse.class)
					.timeout(Duration.ofSeconds(10))
					.block();

			// An empty reply body blocks to null, which is logged and returned as is.
			// registerNewOrder instead treats a null reply as an error.
			if (response != null) {
				log.info("✅ Transportista {} registrado correctamente con ID: {}", response.nombre(), response._id());
			} else {
				log.warn("⚠️ No se recibió respuesta del servidor FastAPI para registro de transportista.");
			}
			return response;
		} catch (WebClientResponseException e) {
			// The response body is logged for diagnosis, and both catch branches rethrow, so the
			// tool call fails instead of returning a partial result.
			log.error("❌ Error HTTP al registrar transportista: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
			throw new RuntimeException("Error HTTP al registrar transportista: " + e.getMessage(), e);
		} catch (Exception e) {
			log.error("❌ Error general al registrar transportista en {}", url, e);
			throw new RuntimeException("Error al registrar transportista: " + e.getMessage(), e);
		}
	}

	// ~================================================================~
	// ~ 3. ÓRDENES DE TRANSPORTE (con Notificación) ~
	// ~================================================================~

	@Override
	@Tool(description = "Crea una nueva orden de transporte. Úsese cada vez que un cliente solicita un servicio o cotización.")
	public OrdenResponse registerNewOrder(newOrderRequest orden) {

		final String url = getFastApiBaseUrl() + "/ordenes/";

		// Log del JSON enviado
		try {
			// A separate plain ObjectMapper produces this logged text, apart from the codecs
			// WebClient uses to send. A serialization failure here only logs a warning, and the
			// POST still runs.
			ObjectMapper mapper = new ObjectMapper();
			String bodyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(orden);
			log.info("📦 Enviando POST a {} con body:\n{}", url, bodyJson);
		} catch (Exception e) {
			log.warn("Error al serializar orden para log: {}", e.getMessage());
		}

		try {
			// Llama a la API de creación
			OrdenResponse response = webClientBuilder.build()
					.post()
					.uri(url)
					.bodyValue(orden)
					.retrieve()
					.bodyToMono(OrdenResponse.class)
					.timeout(Duration.ofSeconds(10))
					.block();

			// Thrown inside the try, so the general catch below rewraps it as "Error al crear
			// orden: ...".
			if (response == null) {
				throw new RuntimeException("No se recibió respuesta del servidor FastAPI al crear orden.");
			}
			log.info("✅ Orden {} creada exitosamente en FastAPI.", response._id());

			// Notificación
			String notifResult = sendOrderNotification(response);
			// The notification runs only once the order exists, because the message needs its _id.
			// It absorbs send errors itself, so its summary is only logged.
			log.info("📨 Resultado de notificación: {}", notifResult);

			return response;

		} catch (WebClientResponseException e) {
			log.error("❌ Error HTTP al crear orden: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
			throw new RuntimeException("Error HTTP al crear orden: " + e.getMessage(), e);
		} catch (Exception e) {
			log.error("❌ Error general al crear orden en {}", url, e);
			throw new RuntimeException("Error al crear orden: " + e.getMessage(), e);
		}
	}

	/**
	 * Obtiene la lista de todos los transportistas disponibles desde FastAPI.
	 */
	public List<TransportistaResponse> getTransportistas() {
		// GET with the same base-URL rule. The reply is read as raw text first so it can be logged
		// before mapping.
		final String url = getFastApiBaseUrl() + "/transportistas/";
		log.info("📡 Solicitando lista de transportistas desde {}", url);

		try {
			ResponseEntity<String> responseEntity = webClientBuilder.build()
					.get()
					.uri(url)
					.retrieve()
					.toEntity(String.class)
					.timeout(Duration.ofSeconds(10))
					.block();

			log.info("Status code: {}", responseEntity.getStatusCode());
			String rawJson = responseEntity.getBody();
			log.info("📥 Respuesta cruda de transportistas: {}", rawJson);

			// A null or blank body is treated as having no carriers and returns an immutable empty
			// list.
			if (rawJson == null || rawJson.isBlank()) {
				log.warn("⚠️ No se recibió contenido del servidor FastAPI.");
				return List.of();
			}

			ObjectMapper mapper = new ObjectMapper();

			// log bonito del JSON recibido
			Object jsonObj = mapper.readValue(rawJson, Object.class);
			// The body is parsed twice: first into generic objects for the pretty log, then into
			// typed records. Malformed JSON already fails on the first parse.
			String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObj);
			log.info("📄 Transportistas (formato JSON bonito):\n{}", prettyJson);

			// By Jackson's default, a plain ObjectMapper fails on JSON fields the record lacks,
			// which also ends in the catch below.
			List<TransportistaResponse> transportistas = mapper.readValue(
					rawJson,
					mapper.getTypeFactory().constructCollectionType(List.class, TransportistaResponse.class)
			);

			log.info("✅ Recibidos {} transportistas después del mapeo.", transportistas.size());
			return transportistas;

		} catch (Exception e) {
			// Any failure here, whether an HTTP status, a timeout or a mapping error, yields an
			// empty list, which sendOrderNotification reports as no carriers found.
			log.error("❌ Error al obtener transportistas desde {}", url, e);
			return List.of();
		}
	}

	/**
	 * Envía una notificación a todos los transportistas registrados anunciando una nueva orden
	 * mediante la API de WhatsApp Business (usando mensajes interactivos).
	 */
	public String sendOrderNotification(OrdenResponse orden) {

		// Both settings are read on every call with no default. The token goes into a Bearer
		// Authorization header on each message.
		final String token = env.getProperty("api.whatsapp.bearer.token");
		final String apiUrl = env.getProperty("api.whatsapp.url");

		// Carriers are fetched anew for every order. An empty list ends this step with a warning
		// string and no sends.
		List<TransportistaResponse> transportistas = getTransportistas();

		if (transportistas.isEmpty()) {
			return "Advertencia: No se encontraron transportistas disponibles.";
		}

		int enviados = 0;
		ObjectMapper mapper = new ObjectMapper();

		// Sends run one at a time, each blocking up to 8 seconds, so 5 carriers can take about 40
		// seconds. Each carrier has its own try. A null telefono_whatsapp makes Map.of throw,
		// which skips only that carrier.
		for (TransportistaResponse t : transportistas) {
			try {
				// Construcción del cuerpo interactivo
				Map<String, Object> body = buildWhatsappInteractiveBody(orden, t.telefono_whatsapp());

				// JSON bonito del body de WhatsApp
				String bodyPretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(body);
				log.info("📦 Enviando WhatsApp a {} con endpoint: {}\n{}", t.telefono_whatsapp(), apiUrl, bodyPretty);

				// Envío al API externo usando WebClient
				webClientBuilder.build()
						.post()
						.uri(apiUrl)
						.header("Authorization", "Bearer " + token)
						.bodyValue(body)
						.retrieve()
						.bodyToMono(String.class)
						.timeout(Duration.ofSeconds(8))
						.block();

				// Counted only after the POST returns without error.
				enviados++;
				log.debug("✅ Notificación enviada a {}", t.telefono_whatsapp());

			} catch (WebClientResponseException e) {
				log.error("❌ Error HTTP al enviar WhatsApp a {}: {}", t.telefono_whatsapp(), e.getStatusCode());
			} catch (Exception e) {
				log.error("❌ Error desconocido al enviar WhatsApp a {}.", t.telefono_whatsapp(), e);
			}
		}

		// Example: 5 carriers with 2 failed sends gives "Notificación enviada a 3 de 5
		// transportistas.".
		String resultado = String.format("Notificación enviada a %d de %d transportistas.", enviados, transportistas.size());
		log.info("📨 {}", resultado);
		return resultado;
	}

	/**
	 * Construye el cuerpo JSON para un mensaje interactivo de WhatsApp.
	 */
	private Map<String, Object> buildWhatsappInteractiveBody(OrdenResponse orden, String whatsapp) {

		// Texto combinado para el pie
		String footerText = String.format("%s (%s)", orden.fecha(), orden.hora());

		// Nested Map.of builds an immutable payload for a WhatsApp button message. Order fields
		// are formatted into text, so a null field prints as "null". A weight of 3.5 renders as
		// "3.50 Ton", with the decimal separator taken from the JVM default locale. The footer is
		// "fecha (hora)". The reply button id joins _id, whatsappCliente and nombreCliente with
		// underscores, for example A_B_C, so a reply carries the order and the client.
		return Map.of(
				"messaging_product", "whatsapp",
				// Número de WhatsApp del transportista (destinatario)
				"to", whatsapp,
				"type", "interactive",
				"interactive", Map.of(
						"type", "button",
						"header", Map.of(
								"type", "text",
								"text", "⚠️ NUEVA ORDEN CREADA"
						),
						"body", Map.of(
								// Consolidación del Cuerpo: Detalles de la carga, destino y cliente
								"text", String.format(
										"CARGA: %s (%.2f Ton)\nSITIO DE CARGA: %s\nDESTINO: %s\n\nCLIENTE: %s\nORDEN ID: %s",
										orden.carga(),
										orden.peso_aproximado(),
										orden.origen(),
										orden.destino(),
										orden.nombreCliente(),
										orden._id()
								)
						),
						"footer", Map.of(
								// Pie: Fecha y Hora
								"text", footerText
						),
						"action", Map.of(
								// Botón de Toma de Orden
								"buttons", List.of(Map.of(
										"type", "reply",
										"reply", Map.of(
												// ID: el _id de la orden indica cuál se toma, seguido del whatsappCliente y nombreCliente
												"id", orden._id() + "_" + orden.whatsappCliente() + "_" + orden.nombreCliente(),
												"title", "🤝 TOMAR ORDEN"
										)
								))
						)
				)
		);
	}
}
