package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

import java.util.List;

// --- Payloads para Respuesta (Outputs) ---
// Output para encontrarBloquesDisponibles
record RespuestaDisponibilidadDiaria(List<DisponibilidadClub> disponibilidadDiaria) {}
