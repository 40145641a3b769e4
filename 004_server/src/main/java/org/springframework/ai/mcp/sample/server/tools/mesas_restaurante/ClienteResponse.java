package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

/**
 * Client as returned by the API after creation or lookup by WhatsApp.
 */
record ClienteResponse(
        int id,
        String whatsapp,
        String nombre
) {}
