package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

// Output para cancelarReserva
record RespuestaCancelacionReserva(String estado, String mensaje) {}
