package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

public interface PadelTool {

    /**
     * Busca bloques de tiempo disponibles en todos los clubes para una fecha específica.
     */
    RespuestaDisponibilidadDiaria padel_encontrarBloquesDisponibles(PeticionDisponibilidadDiaria peticion);

    /**
     * Verifica disponibilidad de canchas en un club y horario específico.
     */
    RespuestaDisponibilidad padel_verificarDisponibilidad(PeticionDisponibilidad peticion);

    /**
     * Crea una nueva reserva en el sistema.
     */
    RespuestaReserva padel_crearReserva(PeticionReserva peticion);

    /**
     * Recupera todas las reservas activas de un cliente.
     */
    RespuestaVerReservas padel_verReservas(PeticionVerReservas peticion);

    /**
     * Cancela una reserva existente.
     */
    RespuestaCancelacionReserva padel_cancelarReserva(PeticionCancelacionReserva peticion);
}
