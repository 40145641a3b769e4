package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Created or listed reservation; fecha_reserva is a date only, unlike the request's date-time.
 */
record ReservaResponse(
        int id,
        int id_sucursal,
        int id_cliente,
        int id_mesa,
        LocalDate fecha_reserva,
        String estado,
        LocalDateTime fecha_registro
) {}
