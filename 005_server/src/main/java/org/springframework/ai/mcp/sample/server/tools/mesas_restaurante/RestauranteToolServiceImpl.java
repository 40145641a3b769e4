/*
 * Exposes the restaurant operations as Spring AI tools, each a blocking HTTP call to an external
 * API whose base address comes from the api-restaurante property. Every tool builds its URL from
 * getApiBaseUrl, creates a WebClient from the shared builder, sends the request and blocks until
 * the body is decoded into one of the response records. The list tools decode a JSON array and
 * turn a missing body into an empty list. Failures are logged and rethrown as RuntimeException,
 * except that a 404 from the client lookup yields null.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Registered as a Spring bean; Lombok generates the constructor for the three final fields and the
 * log field used in every method.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class RestauranteToolServiceImpl implements RestauranteTool {

    private final WebClient.Builder webClientBuilder;
    private final Environment env;
    /**
     * Used here only to pretty-print the reservation body for logging; the menu tool builds its
     * own mapper for its log output.
     */
    private final ObjectMapper objectMapper;

    /**
     * Reads the property on every call rather than caching it, and drops one trailing slash so
     * appended paths such as /clientes never give a double slash: base/ becomes base, and base
     * stays as is. The property must be set, since a missing value is null and endsWith then
     * throws.
     */
    private String getApiBaseUrl() {
        String baseUrl = env.getProperty("api-restaurante");
        log.info("🌐 API BASE URL: {}", baseUrl);
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Builds a new WebClient from the injected builder for each request; no client instance is
     * kept between calls.
     */
    private WebClient webClient() {
        return webClientBuilder.build();
    }

    /**
     * Null is rejected before any request, and that IllegalArgumentException is thrown outside the
     * try, so it reaches the caller unwrapped. Otherwise the client object is sent as the JSON
     * body and the created record is decoded from the reply.
     */
    @Override
    @Tool(description = "Crea un nuevo cliente en el sistema del restaurante")
    public ClienteResponse restaurante_crearCliente(ClienteRequest cliente) {
        String url = getApiBaseUrl() + "/clientes";
        log.info("📤 POST → {}", url);

        if (cliente == null) {
            log.error("⚠️ Cliente recibido es null. Revisa que MCP envíe un JSON correcto");
            throw new IllegalArgumentException("Cliente no puede ser null");
        }

        log.info("📤 Body recibido: {}", cliente);

        try {
            ClienteResponse response = webClient()
                    .post()
                    .uri(url)
                    .bodyValue(cliente)
                    .retrieve()
                    .bodyToMono(ClienteResponse.class)
                    .block();

            log.info("✅ Cliente creado correctamente: {}", response);
            return response;

        } catch (WebClientResponseException e) {
            // retrieve() turns 4xx and 5xx replies into this exception; the body is logged but
            // only the status code is passed on. This catch has to come before the general one,
            // which covers connection and decoding failures with a fixed message.
            log.error("💥 Error HTTP {} al crear cliente: {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP: " + e.getStatusCode());
        } catch (Exception e) {
            log.error("🔥 Error al crear cliente: {}", e.getMessage(), e);
            throw new RuntimeException("No se pudo crear el cliente. Verifica la API.");
        }
    }

    /**
     * The tool description tells the model to look the client up first and reuse its id as
     * id_cliente.
     */
    @Override
    @Tool(description =
            "Crea una nueva reserva para un cliente en el restaurante, " +
                    "antes de crear asegurate de usar restaurante_buscarCliente y con el 'id' del cliente usarlo como id_cliente"
    )
    public ReservaResponse restaurante_crearReserva(ReservaRequest reserva) {
        String url = getApiBaseUrl() + "/reservas";

        try {
            // This serialization exists only for the log line, while the request is encoded by
            // WebClient's codecs from the same object. A failure here still aborts the call
            // through the general catch before anything is sent.
            String jsonBody = objectMapper
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(reserva);

            log.info("📤 POST → {}\n📦 Body enviado:\n{}", url, jsonBody);

            ReservaResponse response = webClient()
                    .post()
                    .uri(url)
                    .bodyValue(reserva)
                    .retrieve()
                    .bodyToMono(ReservaResponse.class)
                    .block();

            log.info("✅ Reserva creada correctamente: {}", response);
            return response;

        } catch (WebClientResponseException e) {
            // Same error mapping as client creation: only the status code for HTTP errors, and a
            // fixed message for everything else.
            log.error("💥 Error HTTP {} al crear reserva: {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP: " + e.getStatusCode());
        } catch (Exception e) {
            log.error("🔥 Error al crear reserva: {}", e.getMessage(), e);
            throw new RuntimeException("No se pudo crear la reserva. Verifica la API.");
        }
    }

    /**
     * Sends a PATCH with no body to the cancel path built from the id and returns the reply body
     * as raw text. An empty reply makes block() return null. Every failure, HTTP or not, is
     * wrapped with its message.
     */
    @Override
    @Tool(description = "Cancela una reserva existente por su ID")
    public String restaurante_cancelarReserva(int reservaId) {
        String url = getApiBaseUrl() + "/reservas/cancelar/" + reservaId;
        log.info("PATCH → {}", url);

        try {
            return webClient()
                    .patch()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
        } catch (Exception e) {
            log.error("❌ Error al cancelar reserva: {}", e.getMessage());
            throw new RuntimeException("Error al cancelar reserva: " + e.getMessage());
        }
    }

    @Override
    @Tool(description =
            "Lista todas las reservas o las del cliente especificado, " +
                    "antes de listar asegurate de usar restaurante_buscarCliente y con el 'id' del cliente usarlo como clienteId\""
    )
    public List<ReservaResponse> restaurante_listarReservas(Integer clienteId) {
        // With clienteId 7 the URL is base/reservas/cliente?cliente_id=7. With null the parameter
        // is left out and the same path is called without a filter. This runs outside the try, so
        // an invalid base URL fails with fromHttpUrl's own exception rather than the wrapped one.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(getApiBaseUrl() + "/reservas/cliente");
        if (clienteId != null) uriBuilder.queryParam("cliente_id", clienteId);
        String url = uriBuilder.toUriString();

        log.info("🔍 GET → {}", url);

        try {
            ReservaResponse[] response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(ReservaResponse[].class)
                    .block();

            // Arrays.asList gives a fixed-size list backed by the array; an empty body becomes an
            // empty list, not null.
            return Arrays.asList(response != null ? response : new ReservaResponse[0]);
        } catch (Exception e) {
            log.error("❌ Error al listar reservas: {}", e.getMessage());
            throw new RuntimeException("Error al listar reservas: " + e.getMessage());
        }
    }

    @Override
    @Tool(description =
            "Lista los menús vigentes del restaurante. " +
                    "Siempre envía una fecha. Si no se especifica, usa la fecha y hora actuales."
    )
    public List<MenuResponse> restaurante_listarMenusVigentes(LocalDateTime targetDateTime) {
        try {
            // Null falls back to the server's current local time. ISO_LOCAL_DATE_TIME always
            // prints seconds and adds a fraction only when nanoseconds are non-zero, so values
            // from now() usually carry one, unlike the whole-second pattern used for tables.
            LocalDateTime effectiveDateTime = (targetDateTime != null) ? targetDateTime : LocalDateTime.now();
            String formattedDate = effectiveDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

            log.info("📅 Fecha usada para listar menús → {}", formattedDate);

            String url = UriComponentsBuilder
                    .fromHttpUrl(getApiBaseUrl() + "/menus/fecha")
                    .queryParam("target_datetime", formattedDate)
                    .toUriString();

            log.info("🌐 GET → {}", url);

            MenuResponse[] response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(MenuResponse[].class)
                    .block();

            if (response != null) {
                try {
                    // A separate mapper with JavaTimeModule and timestamps disabled writes the
                    // LocalDateTime fields as ISO strings in the log instead of numeric arrays. A
                    // formatting failure only logs a warning, and the menus are still returned.
                    ObjectMapper mapper = new ObjectMapper()
                            .registerModule(new JavaTimeModule())
                            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

                    String jsonResponse = mapper.writerWithDefaultPrettyPrinter()
                            .writeValueAsString(response);

                    log.info("✅ Respuesta de menús:\n{}", jsonResponse);
                } catch (Exception jsonEx) {
                    log.warn("⚠️ No se pudo formatear la respuesta en JSON: {}", jsonEx.getMessage());
                }
            } else {
                log.warn("⚠️ No se recibieron menús desde la API.");
            }

            return Arrays.asList(response != null ? response : new MenuResponse[0]);

        } catch (Exception e) {
            log.error("❌ Error al listar menús: {}", e.getMessage());
            throw new RuntimeException("Error al listar menús: " + e.getMessage());
        }
    }

    @Override
    @Tool(description = "Lista todos los platos disponibles")
    public List<PlatoResponse> restaurante_listarPlatos() {
        String url = getApiBaseUrl() + "/platos";
        log.info("GET → {}", url);

        try {
            // A plain GET with no parameters, with the same empty-list fallback and error wrapping
            // as the other list tools.
            PlatoResponse[] response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(PlatoResponse[].class)
                    .block();

            return Arrays.asList(response != null ? response : new PlatoResponse[0]);
        } catch (Exception e) {
            log.error("❌ Error al listar platos: {}", e.getMessage());
            throw new RuntimeException("Error al listar platos: " + e.getMessage());
        }
    }

    @Override
    @Tool(description = "Busca un cliente por su número de WhatsApp")
    public ClienteResponse restaurante_buscarCliente(String whatsapp) {
        // The WhatsApp number becomes the last path segment.
        String url = getApiBaseUrl() + "/clientes/whatsapp/" + whatsapp;
        log.info("🔍 GET → {}", url);

        try {
            // The doOn hooks only log. The error hook fires before block() rethrows, so a 404 is
            // logged as an error here and then again as a warning below.
            ClienteResponse response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(ClienteResponse.class)
                    .doOnSubscribe(sub -> log.info("📡 Enviando solicitud..."))
                    .doOnSuccess(r -> log.info("✅ Respuesta recibida: {}", r))
                    .doOnError(err -> log.error("💥 Error al recibir respuesta: {}", err.getMessage()))
                    .block();

            // An empty body also gives null, so the return value alone does not tell it apart from
            // a 404.
            if (response == null) {
                log.warn("⚠️ No se encontró cliente o la respuesta fue vacía.");
            }

            return response;

        } catch (WebClientResponseException e) {
            // A 404 means no such client and returns null instead of throwing; any other HTTP
            // status is rethrown with its code.
            if (e.getStatusCode() == HttpStatus.NOT_FOUND) {
                log.warn("⚠️ Cliente no encontrado (404)");
                return null;
            }
            log.error("💥 Error HTTP al buscar cliente: {}", e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP al buscar cliente: " + e.getStatusCode());
        } catch (Exception e) {
            log.error("🔥 Error general al buscar cliente: {}", e.getMessage(), e);
            throw new RuntimeException("Error general al buscar cliente: " + e.getMessage());
        }
    }

    @Override
    @Tool(description = "Obtiene la lista de mesas disponibles para reservar en una fecha específica. " +
            "Si no se indica una, se usa la actual.")
    public List<MesaResponse> restaurante_listarMesasDisponibles(LocalDateTime fecha_reserva) {
        try {
            // The fixed pattern keeps whole seconds and drops any fraction, so 20:30 with 15.7
            // seconds is sent as T20:30:15 in fecha_hora. Null falls back to the current local
            // time.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            String formattedDate = (fecha_reserva != null)
                    ? fecha_reserva.format(formatter)
                    : LocalDateTime.now().format(formatter);

            String url = UriComponentsBuilder
                    .fromHttpUrl(getApiBaseUrl() + "/mesas/disponibles")
                    .queryParam("fecha_hora", formattedDate)
                    .toUriString();

            log.info("🪑 GET → {}", url);

            MesaResponse[] response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(MesaResponse[].class)
                    .block();

            // As in the other list tools, a missing body gives an empty list.
            return Arrays.asList(response != null ? response : new MesaResponse[0]);

        } catch (Exception e) {
            log.error("💥 Error al listar mesas disponibles: {}", e.getMessage());
            throw new RuntimeException("Error al listar mesas disponibles: " + e.getMessage());
        }
    }
}
