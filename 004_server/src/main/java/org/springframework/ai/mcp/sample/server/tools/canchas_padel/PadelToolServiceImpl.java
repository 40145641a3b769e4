/*
 * Exposes five AI tool methods that forward each request to an HTTP API whose base URL comes from
 * the api-padel property. Each call builds a new WebClient from the shared builder, formats a URL
 * from the request record, and blocks up to ten seconds for a JSON reply. The reply is mapped into
 * records and wrapped in a response record. A missing body gives an empty list or a Fallida
 * result. Creation and cancellation also turn HTTP error statuses into Fallida results. The three
 * lookups rethrow them as RuntimeException, and all five rethrow timeouts and other failures that
 * way.
 */
package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

/**
 * Lombok adds a static logger named log and a constructor over the three final fields, which
 * Spring uses to inject them into this service bean.
 */
@Slf4j
@Service
@RequiredArgsConstructor // Usamos @RequiredArgsConstructor de Lombok para inyección
public class PadelToolServiceImpl implements PadelTool {

    /**
     * Only build() is called on this builder, once per tool call, so each request runs on a fresh
     * client.
     */
    private final WebClient.Builder webClientBuilder;
    private final Environment env; // Inyectar Environment para leer las propiedades
    private final ObjectMapper objectMapper;

    // Helper method para obtener la URL base de la propiedad 'api-padel'
    private String getFastApiBaseUrl() {
        // Read on every call rather than cached; if the property is absent this returns null, and
        // the concatenations below then start the URL with the text null.
        return env.getProperty("api-padel");
    }

    // --- Implementación de la Herramienta 1: Buscar Bloques Disponibles ---

    @Override
    @Tool(description = "Busca bloques de tiempo disponibles en todos los clubes para una fecha específica (YYYY-MM-DD). Úsese al iniciar la búsqueda de canchas.")
    public RespuestaDisponibilidadDiaria padel_encontrarBloquesDisponibles(PeticionDisponibilidadDiaria peticion) {
        // The date is appended as the last path segment without validation or encoding, so a
        // YYYY-MM-DD value yields /clubs/availability/YYYY-MM-DD.
        String url = getFastApiBaseUrl() + "/clubs/availability/" + peticion.fecha();
        log.info("📡 Buscando disponibilidad diaria en: {}", url);

        try {
            // retrieve() raises WebClientResponseException for error statuses, and block() waits
            // on the calling thread, with timeout failing the wait after ten seconds.
            List<DisponibilidadClub> disponibilidad = webClientBuilder.build().get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<List<DisponibilidadClub>>() {})
                    .timeout(Duration.ofSeconds(10))
                    .block();

            // block() returns null only when the body is empty; a JSON empty list skips this
            // branch and is returned as is.
            if (disponibilidad == null) {
                log.warn("⚠️ No se recibió respuesta del servidor FastAPI al buscar disponibilidad.");
                return new RespuestaDisponibilidadDiaria(List.of());
            }

            // Log-only summary: clubs A with three hours and B with none give "A (3 slots), B (0
            // slots)"; a null horasDisponibles would throw here and reach the general catch.
            String resumen = disponibilidad.stream()
                    .map(d -> String.format("%s (%d slots)", d.nombre(), d.horasDisponibles().size()))
                    .collect(Collectors.joining(", "));

            log.info("✅ Disponibilidad recibida para {}: {}", peticion.fecha(), resumen);
            return new RespuestaDisponibilidadDiaria(disponibilidad);

        } catch (WebClientResponseException e) {
            // The status and body go to the log, but only the status goes into the rethrown
            // message.
            log.error("❌ Error HTTP al buscar disponibilidad: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP al buscar disponibilidad: " + e.getStatusCode(), e);
        } catch (Exception e) {
            // Timeouts and other non-status failures land here and are rethrown with the original
            // cause attached.
            log.error("❌ Error general al buscar disponibilidad en {}", url, e);
            throw new RuntimeException("Error de conexión al buscar disponibilidad: " + e.getMessage(), e);
        }
    }

    // --- Implementación de la Herramienta 2: Verificar Disponibilidad Específica ---

    @Override
    @Tool(description = "Verifica qué canchas específicas están disponibles en un club (usando id_club), fecha y hora de inicio dados. Retorna la lista de canchas con su precio.")
    public RespuestaDisponibilidad padel_verificarDisponibilidad(PeticionDisponibilidad peticion) {
        // En FastAPI, la verificación específica se basa en id_club, fecha y hora_inicio
        String url = String.format("%s/clubs/%s/canchas/availability?fecha=%s&hora_inicio=%s",
                getFastApiBaseUrl(),
                peticion.id_club(),
                peticion.fecha(),
                peticion.hora_inicio());

        // For club C1, date YYYY-MM-DD and start 18:00, the URL ends
        // /clubs/C1/canchas/availability?fecha=YYYY-MM-DD&hora_inicio=18:00, with values inserted
        // by plain String.format.
        log.info("📡 Verificando disponibilidad específica en: {}", url);

        try {
            List<Cancha> canchas = webClientBuilder.build().get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<List<Cancha>>() {})
                    .timeout(Duration.ofSeconds(10))
                    .block();

            // Unlike the daily lookup, an empty list is handled like a missing body: both log a
            // warning and return a new empty list.
            if (canchas == null || canchas.isEmpty()) {
                log.warn("⚠️ No se encontraron canchas disponibles en ese momento o hubo un error en FastAPI.");
                return new RespuestaDisponibilidad(List.of());
            }

            // Court names are joined only for the log line; the list itself is returned unchanged.
            String nombresCanchas = canchas.stream().map(Cancha::nombre_cancha).collect(Collectors.joining(", "));
            log.info("✅ Encontradas {} canchas disponibles en {}: {}", canchas.size(), peticion.id_club(), nombresCanchas);
            return new RespuestaDisponibilidad(canchas);

        } catch (WebClientResponseException e) {
            log.error("❌ Error HTTP al verificar disponibilidad: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP al verificar disponibilidad: " + e.getStatusCode(), e);
        } catch (Exception e) {
            log.error("❌ Error general al verificar disponibilidad en {}", url, e);
            throw new RuntimeException("Error de conexión al verificar disponibilidad: " + e.getMessage(), e);
        }
    }

    // --- Implementación de la Herramienta 3: Crear Reserva ---

    @Override
    @Tool(description = "Crea una nueva reserva en el sistema, requiere el ID del club, el ID local de la cancha, las horas de inicio y fin, y los datos del cliente.")
    public RespuestaReserva padel_crearReserva(PeticionReserva peticion) {
        // The path keeps its trailing slash.
        String url = getFastApiBaseUrl() + "/reservas/";
        log.info("📦 Creando reserva para cancha {} en club {}", peticion.cancha_id_local(), peticion.id_club());

        try {
            // The whole request record is sent as the JSON body, so its component names become the
            // field names sent; the reply's id field maps to id_reserva through @JsonProperty.
            RespuestaReserva response = webClientBuilder.build().post()
                    .uri(url)
                    .bodyValue(peticion)
                    .retrieve()
                    .bodyToMono(RespuestaReserva.class)
                    .timeout(Duration.ofSeconds(10))
                    .block();

            // Verificación de éxito basada en el estado de la reserva
            if (response == null || !"Confirmada".equalsIgnoreCase(response.estado())) {
                // Only an estado equal to Confirmada, ignoring case, counts as success; a reply
                // with estado Pendiente is replaced by ("N/A", "Fallida", fixed text), so the
                // server's own message is dropped.
                log.warn("⚠️ Reserva fallida o sin confirmación. Estado: {}", response != null ? response.estado() : "NULO");
                return new RespuestaReserva("N/A", "Fallida", "La reserva no pudo ser creada o confirmada.");
            }

            log.info("✅ Reserva {} confirmada exitosamente.", response.id_reserva());
            return response;

        } catch (WebClientResponseException e) {
            // Unlike the lookups, an HTTP error here does not throw; the caller gets a Fallida
            // result instead.
            log.error("❌ Error HTTP al crear reserva: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            // Intentar extraer un mensaje más específico si existe
            String detail = e.getResponseBodyAsString().contains("detail") ? e.getResponseBodyAsString() : e.getMessage();
            // If the error body contains the text detail anywhere, the whole raw body becomes the
            // message; otherwise the exception's own message is used.
            return new RespuestaReserva("N/A", "Fallida", "Error al crear reserva: " + detail);
        } catch (Exception e) {
            // Connection failures and timeouts still propagate as RuntimeException.
            log.error("❌ Error general al crear reserva en {}", url, e);
            throw new RuntimeException("Error de conexión al crear reserva: " + e.getMessage(), e);
        }
    }

    // --- Implementación de la Herramienta 4: Ver Reservas de Cliente ---

    @Override
    @Tool(description = "Recupera todas las reservas activas de un cliente, usando su identificador (generalmente el número de teléfono).")
    public RespuestaVerReservas padel_verReservas(PeticionVerReservas peticion) {
        // The identifier is appended directly as a path segment.
        String url = getFastApiBaseUrl() + "/reservas/cliente/" + peticion.identificadorUsuario();

        log.info("📢 Invocando endpoint de verReservas en: {}", url);
        log.info("📡 Buscando reservas para cliente: {}", peticion.identificadorUsuario());

        try {
            List<DetallesReserva> detalles = webClientBuilder.build().get()
                    .uri(url)
                    .retrieve()
                    .bodyToMono(new ParameterizedTypeReference<List<DetallesReserva>>() {})
                    .timeout(Duration.ofSeconds(10))
                    .block();

            // No reservations is logged at info level, unlike the warnings in the availability
            // lookups, and yields an empty list.
            if (detalles == null || detalles.isEmpty()) {
                log.info("⚠️ No se encontraron reservas activas para el cliente.");
                return new RespuestaVerReservas(List.of());
            }

            log.info("✅ Encontradas {} reservas para el cliente.", detalles.size());
            return new RespuestaVerReservas(detalles);

        } catch (WebClientResponseException e) {
            // HTTP errors here are rethrown, not turned into a result.
            log.error("❌ Error HTTP al ver reservas: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            throw new RuntimeException("Error HTTP al ver reservas: " + e.getStatusCode(), e);
        } catch (Exception e) {
            log.error("❌ Error general al ver reservas en {}", url, e);
            throw new RuntimeException("Error de conexión al ver reservas: " + e.getMessage(), e);
        }
    }

    // --- Implementación de la Herramienta 5: Cancelar Reserva ---

    @Override
    @Tool(description = "Cancela una reserva existente, usando el ID de la reserva y el identificador del usuario para validación.")
    public RespuestaCancelacionReserva padel_cancelarReserva(PeticionCancelacionReserva peticion) {
        // DELETE con el identificador del usuario como query param, pasado como variable para que se codifique
        String url = getFastApiBaseUrl() + "/reservas/" + peticion.id_reserva() + "?userIdentifier={userIdentifier}";

        log.info("🗑️ Intentando cancelar reserva ID: {} (Cliente: {})", peticion.id_reserva(), peticion.identificadorUsuario());
        // This logs the template, so the identifier shows as {userIdentifier} rather than its
        // value.
        log.info("🌐 Endpoint DELETE usado para cancelar: {}", url);

        try {
            // The single uri() argument fills the {userIdentifier} placeholder during template
            // expansion, while id_reserva is already part of the template text.
            RespuestaCancelacionReserva response = webClientBuilder.build().delete()
                    .uri(url, peticion.identificadorUsuario())
                    .retrieve()
                    .bodyToMono(RespuestaCancelacionReserva.class)
                    .timeout(Duration.ofSeconds(10))
                    .block();

            // Only Cancelada, ignoring case, counts as success; a reply ("Activa", m) becomes
            // ("Fallida", m), and a missing body gets a fixed message.
            if (response == null || !"Cancelada".equalsIgnoreCase(response.estado())) {
                log.warn("⚠️ Cancelación fallida o no confirmada.");
                return new RespuestaCancelacionReserva("Fallida", response != null ? response.mensaje() : "La cancelación no fue procesada.");
            }

            log.info("✅ Reserva {} cancelada exitosamente.", peticion.id_reserva());
            return response;

        } catch (WebClientResponseException e) {
            log.error("❌ Error HTTP al cancelar reserva: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            String detail = e.getResponseBodyAsString().contains("detail") ? e.getResponseBodyAsString() : e.getMessage();
            // As in creation, HTTP error statuses become a Fallida result, using the raw body when
            // it contains detail.
            return new RespuestaCancelacionReserva("Fallida", "Error al cancelar reserva: " + detail);
        } catch (Exception e) {
            log.error("❌ Error general al cancelar reserva en {}", url, e);
            // Timeouts and connection failures are rethrown rather than reported as Fallida.
            throw new RuntimeException("Error de conexión al cancelar reserva: " + e.getMessage(), e);
        }
    }
}
