/*
 * One dish from the full dish list: id, name, category and base price.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

record PlatoResponse(
        int id,
        String nombre,
        String categoria,
        double precio_base) {
}
