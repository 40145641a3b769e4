/*
 * One club's entry from the daily availability listing, deserialized from JSON.
 */
package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

import java.util.List;

record DisponibilidadClub(String id_club, String nombre, List<String> horasDisponibles, double precio_minimo) {}
