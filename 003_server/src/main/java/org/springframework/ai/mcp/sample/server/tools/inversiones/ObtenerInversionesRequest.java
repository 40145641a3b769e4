package org.springframework.ai.mcp.sample.server.tools.inversiones;

/**
 * Request para obtener el resumen de inversiones de un cliente.
 * @param identificacion La identificación del cliente que se consulta.
 */
record ObtenerInversionesRequest(String identificacion) { }
