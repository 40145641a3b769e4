/*
 * Tool input: the identifier of the user whose bookings are wanted.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record ViewReservationsRequest(
		String userIdentifier
) {}
