package org.springframework.ai.mcp.sample.server.tools.service;

/**
 * One booked slot as shown to the user.
 */
record ReservationDetails(String reservationId, String clubName, String courtName, String date, String time) {}
