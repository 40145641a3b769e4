/*
 * Returns a client's investment summaries only after the shared OTP service reports a current
 * validation window. It answers one hard-coded identificacion with two records and every other
 * identificacion with an empty list.
 */
package org.springframework.ai.mcp.sample.server.tools.inversiones;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.ai.mcp.sample.server.autenticacion.OtpToolServiceImpl;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class InversionToolServiceImpl implements InversionToolService{

    /**
     * Typed by the concrete class because isValidated is not on the OtpToolService interface. As a
     * singleton it shares the same validatedUntil map that otp_validate fills.
     */
    private final OtpToolServiceImpl otpService;

    public InversionToolServiceImpl(OtpToolServiceImpl otpService) {
        this.otpService = otpService;
    }

    @Override
    @Tool(description = "Una vez validado el OTP del usuario, usa esta herramienta para obtener el resumen de todas sus inversiones a plazo fijo si lo solicita.")
    public List<ResumenInversion> inversion_obtener(ObtenerInversionesRequest request){
        var identificacion = request.identificacion();
        // Fails by exception rather than an empty list, both before validation and once the
        // 180-second window has passed. A null identificacion makes the ConcurrentHashMap lookup
        // throw NullPointerException.
        if (!otpService.isValidated(identificacion)) {
            throw new IllegalStateException("El OTP del cliente " + identificacion + " no ha sido validado");
        }
        System.out.println("🔍 Buscando inversiones para el cliente con ID: " + identificacion);
        // Datos simulados en lugar de un acceso a la bd
        if ("0100000001".equals(identificacion)) {
            return Arrays.asList(
                    new ResumenInversion("****7890", 10000.50, 6.25, "15/07/2026", 550.75),
                    new ResumenInversion("****4321", 5000.00, 5.50, "01/10/2027", 120.99)
            );
        }

        System.out.println("❌ No se encontraron inversiones para el cliente con ID: " + identificacion);
        // Collections.emptyList is immutable and shared, so callers cannot add to the result.
        return Collections.emptyList();
    }
}
