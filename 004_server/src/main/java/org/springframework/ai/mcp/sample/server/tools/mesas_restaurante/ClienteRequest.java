/*
 * Immutable, package-private data carrier pairing a client's whatsapp and nombre strings.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

record ClienteRequest(
        String whatsapp,
        String nombre
) {}
