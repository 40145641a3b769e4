/*
 * Carrier as the API returns it. telefono_whatsapp is where order messages go.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.util.List;

record TransportistaResponse(
		String _id,
		String nombre,
		String telefono_whatsapp,
		List<Vehiculo> vehiculos
) {
}
