/*
 * Contract for the padel booking tools: each operation takes one request record and returns one
 * response record, and PadelToolServiceImpl implements it.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

public interface PadelTool {

	DailyAvailabilityResponse findAvailableSlots(DailyAvailabilityRequest request);

	AvailabilityResponse checkAvailability(AvailabilityRequest request);

	ReservationResponse createReservation(ReservationRequest request);

	ViewReservationsResponse viewReservations(ViewReservationsRequest request);

	CancelReservationResponse cancelReservation(CancelReservationRequest request);

}
