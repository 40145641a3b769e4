package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

/**
 * Table as listed by the available-tables endpoint; snake_case names match the JSON.
 */
record MesaResponse(
        int id,
        int id_sucursal,
        int identificador_mesa,
        int capacidad,
        String ubicacion,
        boolean disponible
) {}
