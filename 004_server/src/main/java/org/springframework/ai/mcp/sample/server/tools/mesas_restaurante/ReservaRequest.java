/*
 * Reservation data with id_sucursal, id_cliente and id_mesa as primitive ints, so never null, plus
 * fecha_reserva and a free-form estado string.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDateTime;

record ReservaRequest(
        int id_sucursal,
        int id_cliente,
        int id_mesa,
        LocalDateTime fecha_reserva,
        String estado
) {}
