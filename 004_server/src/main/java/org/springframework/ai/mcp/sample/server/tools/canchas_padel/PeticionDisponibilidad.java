package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

// --- Payloads para Peticiones (Inputs) ---

// Input para verificarDisponibilidad
record PeticionDisponibilidad(String id_club, String fecha, String hora_inicio) {}
