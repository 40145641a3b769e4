package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

// Input para encontrarBloquesDisponibles
record PeticionDisponibilidadDiaria(String fecha) {}
