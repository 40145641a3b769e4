/*
 * Issues and checks one-time codes held only in memory, keyed by identificacion, across three
 * concurrent maps: the pending code, its expiry, and a validated-until time. otp_generate stores a
 * fresh code, and otp_validate checks it and consumes it, then opens a validation window. Other
 * services read that window through isValidated. All state belongs to this instance and is lost on
 * restart.
 */
package org.springframework.ai.mcp.sample.server.autenticacion;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class OtpToolServiceImpl implements OtpToolService {

	// Map en memoria: identificacion → otp
	private final Map<String, String> otpStore = new ConcurrentHashMap<>();

	/**
	 * Kept in step with otpStore: both maps are written and cleared together for the same
	 * identificacion.
	 */
	private final Map<String, Instant> otpExpiry = new ConcurrentHashMap<>();

	// identificacion → hasta cuándo vale su OTP ya validado
	private final Map<String, Instant> validatedUntil = new ConcurrentHashMap<>();

	private static final long OTP_TTL_SECONDS = 180L; // 3 minutos

	private static final SecureRandom RANDOM = new SecureRandom();

	@Tool(description = "Una vez tengas la identificacion y primer nombre del usuario, genera el otp")
	@Override
	public OtpResponse otp_generate(GenerateOtpRequest request) {
		// nextInt(1_000_000) yields 0 to 999999, and %06d left-pads with zeros, so 4217 becomes
		// "004217" and every code has six digits.
		String otp = String.format("%06d", RANDOM.nextInt(1_000_000));

		// put replaces any earlier code and expiry for the same identificacion, so only the most
		// recent code can be validated.
		otpStore.put(request.identificacion(), otp);
		otpExpiry.put(request.identificacion(), Instant.now().plusSeconds(OTP_TTL_SECONDS));

		System.out.println("✅ OTP asignado para " + request.identificacion() + ": " + otp + " (expira en " + OTP_TTL_SECONDS + " segundos)");

		// El código sale solo por la consola (modo prueba), no en la respuesta al llamador
		return new OtpResponse("success", "OTP generado correctamente (modo prueba)", null);
	}


	@Override
	@Tool(description = "Valida un OTP previamente generado para un usuario. Devuelve éxito si es correcto y no ha expirado.")
	public OtpResponse otp_validate(ValidateOtpRequest request) {
		String storedOtp = otpStore.get(request.identificacion());
		Instant expiryTime = otpExpiry.get(request.identificacion());

		// This covers an identificacion that never generated a code, and one whose code was
		// already consumed or removed as expired.
		if (storedOtp == null || expiryTime == null) {
			return new OtpResponse("error", "No se encontró OTP para este usuario", null);
		}

		// With a code generated at t=0, expiry is t=180s. At t=181s isAfter is true and the code
		// is dropped, while at exactly t=180s it still passes.
		if (Instant.now().isAfter(expiryTime)) {
			otpStore.remove(request.identificacion());
			otpExpiry.remove(request.identificacion());
			return new OtpResponse("error", "OTP expirado", request.otp());
		}

		// equals is called on the stored code, so a null request.otp() just fails the match. A
		// wrong code leaves the stored one in place until it expires.
		if (storedOtp.equals(request.otp())) {
			// Borrar el OTP después de validarlo
			otpStore.remove(request.identificacion());
			otpExpiry.remove(request.identificacion());
			// The window starts at this moment and lasts another 180 seconds, independent of when
			// the code was generated.
			validatedUntil.put(request.identificacion(), Instant.now().plusSeconds(OTP_TTL_SECONDS));
			return new OtpResponse("success", "OTP validado correctamente", request.otp());
		} else {
			return new OtpResponse("error", "OTP inválido", request.otp());
		}
	}

	/** Whether the user's OTP was validated within the last OTP_TTL_SECONDS. */
	public boolean isValidated(String identificacion) {
		Instant until = validatedUntil.get(identificacion);
		// isBefore is strict, and entries are never removed here, only ignored once their time has
		// passed.
		return until != null && Instant.now().isBefore(until);
	}
}
