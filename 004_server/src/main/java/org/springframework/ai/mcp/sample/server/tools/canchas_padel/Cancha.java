package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

// --- Payloads para Respuesta (DTOs de salida) ---
record Cancha(String id_club, String cancha_id_local, String nombre_cancha, double precio_hora) {}
