/*
 * Transport order as the API returns it. Component names must match its JSON keys for Jackson to
 * fill them.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record OrdenResponse(
		String _id,
		String whatsappCliente,
		String nombreCliente,
		String carga,
		Float peso_aproximado,
		String origen,
		String destino,
		String whatsappTransportistaAsignado,
		String precio,
		String estado,
		String fecha,
		String hora
) {}
