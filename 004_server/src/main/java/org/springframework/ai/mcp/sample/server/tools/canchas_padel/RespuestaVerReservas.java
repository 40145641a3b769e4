package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

import java.util.List;

// Output para verReservas
record RespuestaVerReservas(List<DetallesReserva> reservas) {}
