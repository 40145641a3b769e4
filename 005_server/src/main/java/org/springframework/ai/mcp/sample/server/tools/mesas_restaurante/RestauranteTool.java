/*
 * Contract for the restaurant tools: client creation and lookup, reservation create, cancel and
 * list, and listings of current menus, dishes and free tables.
 */
package org.springframework.ai.mcp.sample.server.tools.mesas_restaurante;

import java.time.LocalDateTime;
import java.util.List;

public interface RestauranteTool {

    ClienteResponse restaurante_crearCliente(ClienteRequest cliente);

    ReservaResponse restaurante_crearReserva(ReservaRequest reserva);

    String restaurante_cancelarReserva(int reservaId);

    /**
     * The boxed Integer lets callers pass null, which the implementation uses to leave out the
     * client filter.
     */
    List<ReservaResponse> restaurante_listarReservas(Integer clienteId);

    List<MenuResponse> restaurante_listarMenusVigentes(LocalDateTime targetDateTime);

    List<PlatoResponse> restaurante_listarPlatos();

    ClienteResponse restaurante_buscarCliente(String whatsapp);

    List<MesaResponse> restaurante_listarMesasDisponibles(LocalDateTime fecha_reserva);

}
