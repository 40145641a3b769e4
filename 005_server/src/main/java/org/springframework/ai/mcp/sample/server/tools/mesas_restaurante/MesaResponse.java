/*
 * A table's id, seating capacity and location, as returned by the availability endpoint.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

record MesaResponse(
        int id,
        int capacidad,
        String ubicacion) {
}
