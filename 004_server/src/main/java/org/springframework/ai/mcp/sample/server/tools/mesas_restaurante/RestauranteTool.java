package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Tool operations exposed for the restaurant API; implementations are called synchronously.
 */
public interface RestauranteTool {

    ClienteResponse restaurante_crearCliente(ClienteRequest cliente);

    ReservaResponse restaurante_crearReserva(ReservaRequest reserva);

    String restaurante_cancelarReserva(int reservaId);

    /**
     * A null clienteId means list every reservation rather than filtering.
     */
    List<ReservaResponse> restaurante_listarReservas(Integer clienteId);

    List<MenuResponse> restaurante_listarMenusVigentes(LocalDateTime targetDateTime);

    List<PlatoResponse> restaurante_listarPlatos();

    ClienteResponse restaurante_buscarCliente(String whatsapp);

    List<MesaResponse> restaurante_listarMesasDisponibles();
}
