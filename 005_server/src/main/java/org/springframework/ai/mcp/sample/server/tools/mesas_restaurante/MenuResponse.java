/*
 * A named menu with its validity window and its list of dishes, decoded from the menus endpoint.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDateTime;
import java.util.List;

record MenuResponse(
        String nombre,
        LocalDateTime inicio,
        LocalDateTime fin,
        List<ItemMenuResponse> items
) {}
