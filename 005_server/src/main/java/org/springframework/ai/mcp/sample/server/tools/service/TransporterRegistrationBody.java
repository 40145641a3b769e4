/*
 * Wraps a carrier and its vehicle so registration sends a single JSON object.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record TransporterRegistrationBody(
		Transportista transportista,
		Vehiculo vehiculo
) {
}
