/*
 * Tool result wrapping the user's bookings as a list.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.util.List;

record ViewReservationsResponse(List<ReservationDetails> reservations) {}
