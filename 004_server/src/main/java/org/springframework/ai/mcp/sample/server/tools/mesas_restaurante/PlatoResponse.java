package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.util.Optional;

/**
 * Dish entry; imagen is wrapped in Optional because a dish may have no image.
 */
record PlatoResponse(
        int id,
        int id_categoria,
        String nombre,
        Optional<String> imagen,
        double precio_base,
        boolean disponible
) {}
