package org.springframework.ai.mcp.sample.server.autenticacion;

/**
 * Request.
 */
record GenerateOtpRequest(String identificacion, String primer_nombre) {
}
