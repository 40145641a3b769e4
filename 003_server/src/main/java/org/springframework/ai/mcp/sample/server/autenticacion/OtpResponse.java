package org.springframework.ai.mcp.sample.server.autenticacion;

/** Dto de respuesta **/
record OtpResponse(String status, String message, String otp) { }
