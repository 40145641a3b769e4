/*
 * Exposes two tools that hand a chat over to a human agent through AgentRedirectService. Each
 * returns a map with the service's status and a fixed message, or status 400 and a retry message
 * when the call throws. The direct tool forwards the caller's conversation summary unchanged as
 * the message. The full tool first validates cedula and payment type, then builds a formatted
 * message. For direct credit it asks CreditProfilingService to profile the client and appends the
 * result to the summary; otherwise it lists cedula and payment label above the summary. Both tools
 * pass platformId and usuario through to the service untouched.
 */
package org.springframework.ai.mcp.sample.server.tools;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.mcp.sample.server.tools.service.AgentRedirectService;
import org.springframework.ai.mcp.sample.server.tools.service.CreditProfilingService;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class AgentRedirectTools {

    private static final Logger logger = LoggerFactory.getLogger(AgentRedirectTools.class);
    private final AgentRedirectService agentRedirectService;
    /**
     * Used only by buildMensaje, and only on the CREDITO_DIRECTO path.
     */
    private final CreditProfilingService creditProfilingService;

    public AgentRedirectTools(AgentRedirectService agentRedirectService,
            CreditProfilingService creditProfilingService) {
        this.agentRedirectService = agentRedirectService;
        this.creditProfilingService = creditProfilingService;
    }

    /**
     * Payment type carried by RedirectRequest; each constant has a display label that Jackson
     * writes out and that the tool description tells the caller to send.
     */
    public enum TipoPago {
        CREDITO_DIRECTO("Credito Directo"),
        EFECTIVO_TARJETAS("Efectivo/Tarjetas");

        private final String value;

        TipoPago(String value) {
            this.value = value;
        }

        /**
         * This is the JSON value written out.
         */
        @com.fasterxml.jackson.annotation.JsonValue
        public String getValue() {
            return value;
        }

        /**
         * An incoming "tipo_pago" may be the label the description asks for or the constant name
         * the tool's schema advertises.
         */
        @com.fasterxml.jackson.annotation.JsonCreator
        public static TipoPago of(String value) {
            // Matching is exact and case-sensitive, so "credito directo" or a label with a
            // trailing space is rejected. Example: "Efectivo/Tarjetas" matches by label and
            // "EFECTIVO_TARJETAS" by constant name.
            for (TipoPago tipo : values()) {
                if (tipo.value.equals(value) || tipo.name().equals(value)) {
                    return tipo;
                }
            }
            // Reached for any unmatched string, including null, since neither equals check can
            // succeed on it.
            throw new IllegalArgumentException("tipo_pago desconocido: " + value);
        }
    }

    /**
     * Record para el request de direccionamiento directo (sin datos del cliente)
     */
    public record DirectRedirectRequest(
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "platformId") String platformId,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "usuario") String usuario,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "resumen_conversacion") String resumenConversacion) {
    }

    /**
     * Arguments for redirect_to_agent; fecha_nacimiento is the only property not marked required,
     * and validateRequest demands it only when the payment type is CREDITO_DIRECTO.
     */
    public record RedirectRequest(
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "platformId") String platformId,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "usuario") String usuario,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "cedula") String cedula,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "tipo_pago") TipoPago tipoPago,
            @com.fasterxml.jackson.annotation.JsonProperty(value = "fecha_nacimiento") String fechaNacimiento,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "resumen_conversacion") String resumenConversacion) {
    }

    @Tool(description = "Direcciona la conversación directamente a un agente humano usando solo el platformId y el usuario, sin necesidad de datos adicionales del cliente.")
    public Map<String, Object> redirect_to_agent_direct(DirectRedirectRequest request) {
        logger.info("Tool Call: redirect_to_agent_direct - platformId: {}, usuario: {}",
                request.platformId(), request.usuario());

        try {
            // The summary is the whole message here; no client data is added to it.
            int status = agentRedirectService.redirectionAgent(request.resumenConversacion(), request.platformId(),
                    request.usuario());

            logger.info("Redirección directa completada - platformId: {}, status: {}",
                    request.platformId(), status);

            return Map.of(
                    "status", status,
                    "mensaje", "La conversación ha sido direccionada a un agente.");
        } catch (Exception e) {
            logger.error("Error al redireccionar a agente - platformId: {}",
                    request.platformId(), e);

            // Any exception from the service, checked or unchecked, becomes this fixed reply; the
            // actual cause is recorded only in the error log above.
            return Map.of(
                    "status", 400,
                    "mensaje", "No fue posible direccionar a un agente intente mas tarde.");
        }
    }

    @Tool(description = "Direcciona la conversación a un agente o asesor humano cuando el cliente lo solicita o cuando no es posible resolver su consulta. REQUIERE 'cedula' del cliente, 'tipo_pago' ('Credito Directo' o 'Efectivo/Tarjetas') y 'resumen_conversacion' con un resumen breve de los temas tratados. Si el tipo_pago es 'Credito Directo', también se REQUIERE 'fecha_nacimiento' del cliente en formato 'dd/MM/yyyy'.")
    public Map<String, Object> redirect_to_agent(RedirectRequest request) {
        logger.info("Tool Call: redirect_to_agent - cedula: {}, tipo_pago: {}", request.cedula(), request.tipoPago());

        // Runs outside the try, so a validation failure propagates to the tool caller as
        // IllegalArgumentException instead of producing the status-400 map.
        validateRequest(request);

        try {
            // Built inside the try, so an exception from credit profiling is also turned into the
            // status-400 reply.
            String mensaje = buildMensaje(request);

            int status = agentRedirectService.redirectionAgent(mensaje, request.platformId(), request.usuario());

            logger.info("Redirección completada - cedula: {}, tipo_pago: {}, status: {}",
                    request.cedula(), request.tipoPago(), status);

            return Map.of(
                    "status", status,
                    "mensaje", "La conversación ha sido direccionada a un agente.");
        } catch (Exception e) {
            logger.error("Error al redireccionar a agente - cedula: {}", request.cedula(), e);

            return Map.of(
                    "status", 400,
                    "mensaje", "No fue posible direccionar a un agente intente mas tarde.");
        }
    }

    private void validateRequest(RedirectRequest request) {
        // Only null is rejected here; a blank cedula passes.
        if (request.cedula() == null || request.tipoPago() == null) {
            throw new IllegalArgumentException("Parameters 'cedula' and 'tipo_pago' are REQUIRED.");
        }

        // A blank or whitespace-only date counts as missing for direct credit; for
        // EFECTIVO_TARJETAS the date is ignored whether present or not.
        if (request.tipoPago() == TipoPago.CREDITO_DIRECTO &&
                (request.fechaNacimiento() == null || request.fechaNacimiento().isBlank())) {
            throw new IllegalArgumentException(
                    "Parameter 'fecha_nacimiento' is REQUIRED when tipo_pago is 'Credito'.");
        }
    }

    /**
     * Relies on validateRequest having run first, so tipoPago is non-null and, on the credit path,
     * fechaNacimiento is non-blank.
     */
    private String buildMensaje(RedirectRequest request) {
        String resumenConversacion = request.resumenConversacion();

        if (request.tipoPago() == TipoPago.CREDITO_DIRECTO) {
            // The birth date is passed in whatever format the caller supplied; this class does not
            // parse it.
            String perfilamiento = creditProfilingService.perfilarCliente(
                    request.cedula(), request.fechaNacimiento());

            // The credit message holds only the summary and the profiling text; cedula and payment
            // label are not written here. formatted fills the two %s in order, and the text block
            // ends with a newline.
            return """
                    💬 RESUMEN DE CONVERSACIÓN
                    ─────────────────────────────
                    %s

                    📊 %s
                    """.formatted(resumenConversacion, perfilamiento);
        } else { // EFECTIVO_TARJETAS
            // getValue puts the display label, not the constant name, into the text; a null
            // summary would render as the word "null".
            return """
                    👤 DATOS DEL CLIENTE
                    ─────────────────────────────
                    🪪 Cédula:       %s
                    💳 Tipo de Pago: %s

                    💬 RESUMEN DE CONVERSACIÓN
                    ─────────────────────────────
                    %s
                    """.formatted(request.cedula(), request.tipoPago().getValue(), resumenConversacion);
        }
    }
}
