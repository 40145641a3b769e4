/*
 * Immutable record grouping a conversation message's five string fields, with no validation.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

record ConversacionRequest(
        String wamid,
        String mensaje,
        String whatsapp,
        String username,
        String origen
) {}
