/*
 * A vehicle's plate and maximum load. The boxed load may be null.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record Vehiculo(
		String placa,
		Double carga_maxima
) {
}
