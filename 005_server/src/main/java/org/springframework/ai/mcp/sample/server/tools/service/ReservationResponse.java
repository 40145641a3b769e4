package org.springframework.ai.mcp.sample.server.tools.service;

/**
 * Status is "CONFIRMED" on creation, with the generated id echoed in the message.
 */
record ReservationResponse(String reservationId, String status, String confirmationMessage) {}
