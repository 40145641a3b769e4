/*
 * Tool input naming the reservation to cancel and the user asking.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record CancelReservationRequest(
		String reservationId,
		String userIdentifier
) {}
