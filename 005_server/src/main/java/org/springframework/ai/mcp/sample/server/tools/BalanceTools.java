/*
 * Exposes one tool that looks up a client's current debt. It checks that both the identity number
 * and the birth date are present, then returns the map from BalanceService.consultarSaldo
 * unchanged.
 */
package org.springframework.ai.mcp.sample.server.tools;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.mcp.sample.server.tools.service.BalanceService;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class BalanceTools {

    private static final Logger logger = LoggerFactory.getLogger(BalanceTools.class);
    private final BalanceService balanceService;

    public BalanceTools(BalanceService balanceService) {
        this.balanceService = balanceService;
    }

    public record BalanceRequest(
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "nro_ide") String nroIde,
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "fecha_nacimiento") String fechaNacimiento) {
    }

    @Tool(description = "Consulta deuda actual del cliente en MARCIMEX. REQUIERE 'nro_ide' (numero de cedula del cliente) y 'fecha_nacimiento' (fecha de nacimiento en formato dd-MM-yyyy, ejemplo: 25-07-1997).")
    public Map<String, Object> consultar_deuda_actual(BalanceRequest request) {
        logger.info("Tool Call: consultar_deuda_actual - nro_ide: {}, fecha_nacimiento: {}",
                request.nroIde(), request.fechaNacimiento());

        // Only null is rejected; empty or malformed strings go straight to the service, including
        // a date not in the dd-MM-yyyy form the description asks for. Unlike the redirect tools,
        // this failure is thrown rather than returned as a map.
        if (request.nroIde() == null || request.fechaNacimiento() == null) {
            throw new IllegalArgumentException(
                    "Los parametros 'nro_ide' y 'fecha_nacimiento' son OBLIGATORIOS.");
        }

        return balanceService.consultarSaldo(request.nroIde(), request.fechaNacimiento());
    }
}
