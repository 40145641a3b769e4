package org.springframework.ai.mcp.sample.server.autenticacion;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class OtpToolServiceImpl implements OtpToolService {

	// Map en memoria: identificacion → otp
	private final Map<String, String> otpStore = new HashMap<>();

	private final Map<String, Instant> otpExpiry = new HashMap<>();

	private static final long OTP_TTL_SECONDS = 180L; // 3 minutos

	private static final String OTP_FIJO = "123456";

	@Tool(description = "Una vez tengas la identificacion y primer nombre del usuario, genera el otp")
	@Override
	public OtpResponse otp_generate(GenerateOtpRequest request) {
		String otp = OTP_FIJO;

		otpStore.put(request.identificacion(), otp);
		otpExpiry.put(request.identificacion(), Instant.now().plusSeconds(OTP_TTL_SECONDS));

		System.out.println("✅ OTP (fijo) asignado para " + request.identificacion() + ": " + otp + " (expira en " + OTP_TTL_SECONDS + " segundos)");

		return new OtpResponse("success", "OTP generado correctamente (modo prueba)", otp);
	}


	@Override
	@Tool(description = "Valida un OTP previamente generado para un usuario. Devuelve éxito si es correcto y no ha expirado.")
	public OtpResponse otp_validate(ValidateOtpRequest request) {
		String storedOtp = otpStore.get(request.identificacion());
		Instant expiryTime = otpExpiry.get(request.identificacion());

		if (storedOtp == null || expiryTime == null) {
			return new OtpResponse("error", "No se encontró OTP para este usuario", null);
		}

		if (Instant.now().isAfter(expiryTime)) {
			otpStore.remove(request.identificacion());
			otpExpiry.remove(request.identificacion());
			return new OtpResponse("error", "OTP expirado", request.otp());
		}

		if (storedOtp.equals(request.otp())) {
			// Borrar el OTP después de validarlo
			otpStore.remove(request.identificacion());
			otpExpiry.remove(request.identificacion());
			return new OtpResponse("success", "OTP validado correctamente", request.otp());
		} else {
			return new OtpResponse("error", "OTP inválido", request.otp());
		}
	}
}
