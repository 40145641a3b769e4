package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

// Input para crearReserva
record PeticionReserva(
        String id_club,
        String cancha_id_local,
        String id_cliente,   // Número de teléfono
        String fecha,
        String hora_inicio,
        String hora_fin
) {}
