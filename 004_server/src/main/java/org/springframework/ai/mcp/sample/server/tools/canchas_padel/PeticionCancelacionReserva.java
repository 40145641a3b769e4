/*
 * Cancellation input: reservation id goes in the path, identifier in the query.
 */
package org.springframework.ai.mcp.sample.server.tools.canchas_padel;

record PeticionCancelacionReserva(String id_reserva, String identificadorUsuario) {}
