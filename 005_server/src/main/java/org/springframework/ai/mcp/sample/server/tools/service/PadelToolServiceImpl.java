/*
 * Answers padel booking tool calls with canned data rather than stored state. Slot searches read a
 * fixed three-club map and a per-club time table, and the other operations echo or ignore their
 * input. Nothing is kept between calls, so a reservation made here never appears in
 * viewReservations, and a cancellation accepts any id. Each method prints its input to standard
 * output before answering.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class PadelToolServiceImpl implements PadelTool {

	// Simulación de datos - en una app real vendrían de una base de datos
	private static final Map<Integer, String> CLUBES = Map.of(
			1, "Break Point Padel",
			2, "PADELEATE",
			3, "Pro Padel Cuenca"
	);

	/**
	 * Builds one ClubAvailability for each entry of the club map. Map.of gives no fixed order, so
	 * the clubs can come back in any order. The date is only logged.
	 */
	@Override
	@Tool(description = "Encuentra todos los horarios disponibles para una fecha en todos los clubes.")
	public DailyAvailabilityResponse findAvailableSlots(DailyAvailabilityRequest request) {
		System.out.println("LOGICA MCP: Buscando slots para la fecha: " + request.date());

		// Simulación de la lógica de consulta
		List<ClubAvailability> availabilityList = CLUBES.entrySet().stream()
				.map(entry -> {
					// Lógica simulada para generar slots
					List<String> mockTimes = generateMockAvailableTimes(entry.getKey());
					return new ClubAvailability(entry.getKey(), entry.getValue(), mockTimes);
				})
				.collect(Collectors.toList());

		return new DailyAvailabilityResponse(availabilityList);
	}

	@Override
	@Tool(description = "Verifica la disponibilidad para una hora y club específicos.")
	public AvailabilityResponse checkAvailability(AvailabilityRequest request) {
		// Returns the same two courts whatever club, date or time is asked for.
		System.out.println("LOGICA MCP: Verificando disponibilidad para: " + request);
		// Simulación
		List<Court> availableCourts = List.of(
				new Court(1, "Cancha Central"),
				new Court(2, "Cancha Tws2")
		);
		return new AvailabilityResponse(availableCourts);
	}

	@Override
	@Tool(description = "Crea una nueva reserva")
	public ReservationResponse createReservation(ReservationRequest request) {
		// userInfo must be non-null, because its name is read here.
		System.out.println("LOGICA MCP: Creando reserva para: " + request.userInfo().name());
		// Simulación
		String reservationId = "PAD-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
		// The code is "PAD-" followed by the first eight hex digits of a random UUID in upper
		// case, for example PAD-1A2B3C4D. Its uniqueness is not checked.
		return new ReservationResponse(reservationId, "CONFIRMED", "¡Reserva confirmada! Tu código es " + reservationId + ". Te hemos enviado los detalles por correo.");
	}

	@Override
	@Tool(description = "Consulta las reservas de un usuario")
	public ViewReservationsResponse viewReservations(ViewReservationsRequest request) {
		// Returns one fixed booking whatever identifier is given.
		System.out.println("LOGICA MCP: Buscando reservas para: " + request.userIdentifier());
		// Simulación
		List<ReservationDetails> userReservations = List.of(
				new ReservationDetails("PAD-XYZ123", "Break Point Padel", "Cancha Tws2", "2025-10-15", "19:00")
		);
		return new ViewReservationsResponse(userReservations);
	}

	@Override
	@Tool(description = "Cancela una reserva existente")
	public CancelReservationResponse cancelReservation(CancelReservationRequest request) {
		// Reports success for any id and echoes that id in the message.
		System.out.println("LOGICA MCP: Cancelando reserva: " + request.reservationId());
		// Simulación
		return new CancelReservationResponse("CANCELLED", "Tu reserva " + request.reservationId() + " ha sido cancelada.");
	}

	/**
	 * Club 1 gets three times and club 3 gets four. Club 2, like any other id, falls to the
	 * default and gets an empty list, which findAvailableSlots still returns as an entry.
	 */
	private List<String> generateMockAvailableTimes(int clubId) {
		// Simulación simple basada en el clubId
		return switch (clubId) {
			case 1 -> List.of("09:00", "11:00", "18:00");
			case 3 -> List.of("10:00", "15:00", "19:00", "20:00");
			default -> List.of();
		};
	}
}
