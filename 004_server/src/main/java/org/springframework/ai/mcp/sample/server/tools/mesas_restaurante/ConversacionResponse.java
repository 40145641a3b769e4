/*
 * Carries the same five strings as ConversacionRequest plus an int id and a LocalDateTime fecha.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDateTime;

record ConversacionResponse(
        int id,
        String wamid,
        String mensaje,
        String whatsapp,
        String username,
        String origen,
        LocalDateTime fecha
) {}
