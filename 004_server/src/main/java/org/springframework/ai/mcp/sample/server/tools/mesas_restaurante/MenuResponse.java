package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDateTime;

/**
 * Menu with its validity window, returned by the date-based menu query.
 */
record MenuResponse(
        int id,
        String nombre,
        LocalDateTime inicio,
        LocalDateTime fin
) {}
