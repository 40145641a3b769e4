/*
 * One menu line: dish name, category, base price and an optional special price.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

/**
 * The special price is boxed, so a missing or null value in the reply stays null instead of
 * becoming zero.
 */
record ItemMenuResponse(
        String nombre_plato,
        String categoria,
        double precio_base,
        Double precio_especial
) {}
