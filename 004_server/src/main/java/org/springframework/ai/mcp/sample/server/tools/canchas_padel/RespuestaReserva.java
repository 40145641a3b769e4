package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

import com.fasterxml.jackson.annotation.JsonProperty;

// Output para crearReserva
record RespuestaReserva(
        @JsonProperty("id") // FastAPI devuelve "id"
        String id_reserva,
        String estado,
        String mensajeConfirmacion
) {}
