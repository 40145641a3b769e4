package org.springframework.ai.mcp.sample.server.tools.service;

// -----------------------------------------------------------------
// Records y DTOs para la Interacción con FastAPI (Transporte)
// -----------------------------------------------------------------

record Transportista(
		String whatsapp,
		String nombre
) {
}
