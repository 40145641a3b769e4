/*
 * One reservation entry from the per-client reservations list lookup.
 */
package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

record DetallesReserva(String _id, String id_club, String cancha_id_local, String fecha, String hora_inicio, String hora_fin, String estado) {}
