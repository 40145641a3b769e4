/*
 * Exposes a tool that takes no input and returns a fixed catalogue of five credit types. It does
 * no lookup and no OTP check, so it can be called before authentication.
 */
package org.springframework.ai.mcp.sample.server.tools.creditos;

import java.util.Arrays;
import java.util.List;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class CreditoToolServiceImpl implements CreditoToolService {

    @Override
    @Tool(description = "Usa esto cuando un usuario necesite ver los tipos de creditos")
    public List<TiposCreditos> credito_getTiposCreditos() {
        // Builds a new list on each call. Arrays.asList gives a fixed-size list, so set works but
        // add or remove throws. Every entry leaves stiker null.
        return Arrays.asList(
                new TiposCreditos("Consumo","Crédito de consumo para cumplir sueños personales o familiares. Ejemplo: estudios, vehículo, viajes, etc.",null),
                new TiposCreditos("Microcrédito","Crédito para fortalecer pequeños negocios o emprendimientos. Indica tu actividad económica y ventas mensuales.",null),
                new TiposCreditos("Impulso Mujer","Microcrédito dirigido a mujeres emprendedoras. Indica si tu negocio está activo y el objetivo del crédito.",null),
                new TiposCreditos("Eco23","Microcrédito sostenible para proyectos ecológicos o de impacto ambiental (ej. reciclaje, reforestación, energía limpia).",null),
                new TiposCreditos("Otra finalidad","Para otros fines no contemplados en las opciones anteriores.",null)
        );
    }
}
