package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import com.fasterxml.jackson.databind.ObjectMapper;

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

@Service
@Slf4j
@RequiredArgsConstructor
public class RestauranteToolServiceImpl implements RestauranteTool {

    private final WebClient.Builder webClientBuilder;
    private final Environment env;
    private final ObjectMapper objectMapper;

    private String getApiBaseUrl() {
        // Falls back to a local default when the api-restaurante property is absent.
        String baseUrl = env.getProperty("api-restaurante", "http://localhost:8002/api-restaurante");
        log.info("🌐 API BASE URL: {}", baseUrl);

        // Drops one trailing slash so appended paths like "/clientes" don't produce "//clientes".
        // Only a single slash is removed.
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Builds a fresh client per call from the shared builder, so each request gets its own
     * instance.
     */
    private WebClient webClient() {
        return webClientBuilder.build();
    }

    @Tool(description = "Crea un nuevo cliente en el sistema del restaurante")
    @Override
    public ClienteResponse restaurante_crearCliente(ClienteRequest cliente) {
        // Paths are joined by string concatenation, relying on getApiBaseUrl having no trailing
        // slash.
        String url = getApiBaseUrl() + "/clientes";
        log.info("📤 POST → {}", url);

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
            log.error("💥 Error HTTP {} al crear cliente: {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP: " + e.getStatusCode());
        } catch (Exception e) {
            log.error("🔥 Error al crear cliente: {}", e.getMessage(), e);
            throw new RuntimeException("No se pudo crear el cliente. Verifica la API.");
        }
    }


    @Tool(description = "Crea una nueva reserva para un cliente en el restaurante")
    @Override
    public ReservaResponse restaurante_crearReserva(ReservaRequest reserva) {
        String url = getApiBaseUrl() + "/reservas";

        try {
            // Serialized only for logging; the request itself sends the record through bodyValue.
            String jsonBody = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(reserva);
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
            log.error("💥 Error HTTP {} al crear reserva: {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP: " + e.getStatusCode());
        } catch (Exception e) {
            log.error("🔥 Error al crear reserva: {}", e.getMessage(), e);
            throw new RuntimeException("No se pudo crear la reserva. Verifica la API.");
        }
    }


    @Tool(description = "Cancela una reserva existente por su ID")
    @Override
    public String restaurante_cancelarReserva(int reservaId) {
        // The reservation id goes straight into the path; any int, including zero or negative, is
        // sent as-is.
        String url = getApiBaseUrl() + "/reservas/cancelar/" + reservaId;
        log.info("PATCH → {}", url);

        try {
            // Returns the raw response body text; an empty body yields null.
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

    @Tool(description = "Lista todas las reservas o las del cliente especificado")
    @Override
    public List<ReservaResponse> restaurante_listarReservas(Integer clienteId) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(getApiBaseUrl() + "/reservas");
        // The filter is added only when an id is given; otherwise the query has no parameters.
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

            // An empty body makes block() return null, which becomes an empty list instead of
            // null.
            return Arrays.asList(response != null ? response : new ReservaResponse[0]);

        } catch (Exception e) {
            log.error("❌ Error al listar reservas: {}", e.getMessage());
            throw new RuntimeException("Error al listar reservas: " + e.getMessage());
        }
    }

    @Tool(description = "Lista los menús vigentes del restaurante. Siempre envía una fecha. " +
            "Si no se especifica, usa la fecha y hora actuales.")
    @Override
    public List<MenuResponse> restaurante_listarMenusVigentes(LocalDateTime targetDateTime) {
        // A missing date defaults to the current local time, matching the tool description telling
        // callers to always send one.
        LocalDateTime effectiveDateTime = (targetDateTime != null)
                ? targetDateTime
                : LocalDateTime.now();

        // ISO_LOCAL_DATE_TIME gives a form like 2024-05-01T13:30:00, with no zone offset.
        String formattedDate = effectiveDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

        if (targetDateTime != null) {
            log.info("Usando fecha proporcionada por el usuario → {}", formattedDate);
        } else {
            log.info("No se proporcionó fecha, usando fecha/hora actuales → {}", formattedDate);
        }

        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpUrl(getApiBaseUrl() + "/menus/fecha")
                .queryParam("target_datetime", formattedDate);

        String url = uriBuilder.toUriString();
        log.info("GET → {}", url);

        try {
            MenuResponse[] response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(MenuResponse[].class)
                    .block();

            return Arrays.asList(response != null ? response : new MenuResponse[0]);

        } catch (Exception e) {
            log.error("❌ Error al listar menús: {}", e.getMessage());
            throw new RuntimeException("Error al listar menús: " + e.getMessage());
        }
    }



    @Tool(description = "Lista todos los platos disponibles")
    @Override
    public List<PlatoResponse> restaurante_listarPlatos() {
        String url = getApiBaseUrl() + "/platos";
        log.info("GET → {}", url);

        try {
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

    @Tool(description = "Busca un cliente por su número de WhatsApp")
    @Override
    public ClienteResponse restaurante_buscarCliente(String whatsapp) {
        // A URI template lets the WhatsApp value be encoded as a path segment rather than
        // concatenated.
        String uriTemplate = getApiBaseUrl() + "/clientes/whatsapp/{whatsapp}";
        log.info("🔍 GET → {} (whatsapp={})", uriTemplate, whatsapp);

        // Null, "." and ".." are rejected because as a path segment they would resolve to this or
        // the parent path instead of a lookup.
        if (whatsapp == null || ".".equals(whatsapp.trim()) || "..".equals(whatsapp.trim())) {
            log.warn("⚠️ Número de WhatsApp no válido: {}", whatsapp);
            return null;
        }

        try {
            ClienteResponse response = webClient()
                    .get()
                    .uri(uriTemplate, whatsapp)
                    .retrieve()
                    .bodyToMono(ClienteResponse.class)
                    .doOnSubscribe(sub -> log.info("📡 Enviando solicitud..."))
                    .doOnSuccess(r -> log.info("✅ Respuesta recibida: {}", r))
                    .doOnError(err -> log.error("💥 Error al recibir respuesta: {}", err.getMessage()))
                    .block();

            // An empty 200 body is returned as null, the same as not found.
            if (response == null) {
                log.warn("⚠️ No se encontró cliente o la respuesta fue vacía.");
            }

            return response;

        } catch (WebClientResponseException e) {
            // A 404 means the client does not exist, not a failure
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

    @Tool(description = "Obtiene la lista de mesas disponibles para reservar")
    @Override
    public List<MesaResponse> restaurante_listarMesasDisponibles() {
        String url = getApiBaseUrl() + "/mesas/disponibles";
        log.info("🪑 GET → {}", url);

        try {
            // Same null-to-empty-list handling as the other list tools.
            MesaResponse[] response = webClient()
                    .get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(MesaResponse[].class)
                    .block();

            return Arrays.asList(response != null ? response : new MesaResponse[0]);

        } catch (Exception e) {
            log.error("💥 Error al listar mesas disponibles: {}", e.getMessage());
            throw new RuntimeException("Error al listar mesas disponibles: " + e.getMessage());
        }
    }
}
