/*
 * Immutable record holding the id and name of a restaurant client, decoded from API replies.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

record ClienteResponse(
        int id,
        String nombre) {
}
