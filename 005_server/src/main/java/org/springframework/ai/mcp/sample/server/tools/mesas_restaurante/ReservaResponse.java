/*
 * A reservation as returned by the API, with table and location as text, the reserved day, its
 * status and when it was registered.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDate;
import java.time.LocalDateTime;

record ReservaResponse(
         int id,
         String mesa,
         String ubicacion,
         LocalDate fecha_reserva,
         String estado,
         LocalDateTime fecha_registro) {
    }
