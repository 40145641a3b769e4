package org.springframework.ai.mcp.sample.server.tools.service;

/**
 * Body of a new transport order; field names are the FastAPI JSON keys of the order.
 */
record newOrderRequest(
		String whatsappCliente,
		String nombreCliente,
		String carga,
		Float peso_aproximado,
		String origen,
		String destino,
		String fecha,
		String hora
) {}
