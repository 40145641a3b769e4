package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

// Input para verReservas
record PeticionVerReservas(String identificadorUsuario) {}
