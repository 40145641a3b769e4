/*
 * Cancellation result: a status word plus a message for the user.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

record CancelReservationResponse(String status, String message) {}
