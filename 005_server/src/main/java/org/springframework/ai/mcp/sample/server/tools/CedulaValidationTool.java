/*
 * Checks whether a string is a well-formed ten-digit Ecuadorian identity number and returns a map
 * describing the outcome instead of throwing. The checks run in a fixed order: presence, ten
 * digits, province code, third digit, check digit. The first failure returns valida false with an
 * error text. Only a number that passes every check gets its province name from
 * obtenerNombreProvincia.
 */
package org.springframework.ai.mcp.sample.server.tools;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

/**
 * Tool para validar cédulas ecuatorianas.
 * La cédula ecuatoriana tiene 10 dígitos con un algoritmo de validación
 * específico.
 */
@Service
public class CedulaValidationTool {

    private static final Logger logger = LoggerFactory.getLogger(CedulaValidationTool.class);

    public record CedulaRequest(
            @com.fasterxml.jackson.annotation.JsonProperty(required = true, value = "cedula") String cedula) {
    }

    @Tool(description = "Valida si un numero de cedula ecuatoriana es correcto. REQUIERE 'cedula' (numero de cedula de 10 digitos). Retorna si la cedula es valida, la provincia de emision y detalles de la validacion.")
    public Map<String, Object> validar_cedula(CedulaRequest request) {
        logger.info("Tool Call: validar_cedula - cedula: {}", request.cedula());

        if (request.cedula() == null || request.cedula().isBlank()) {
            return Map.of(
                    "valida", false,
                    "error", "El parametro 'cedula' es OBLIGATORIO.");
        }

        // Trimming lets surrounding spaces through; inner spaces still fail the digit check below.
        String cedula = request.cedula().trim();

        // Validación 1: Longitud y solo dígitos
        if (cedula.length() != 10 || !cedula.matches("\\d{10}")) {
            return Map.of(
                    "valida", false,
                    "cedula", cedula,
                    "error", "La cedula debe tener exactamente 10 digitos numericos.");
        }

        // Validación 2: Provincia (primeros 2 dígitos)
        int codigoProvincia = Integer.parseInt(cedula.substring(0, 2));
        // Accepts codes 01 to 24 and 30. Example: 00 fails the lower bound, and 25 to 29 or 31 to
        // 99 fail the upper.
        if (codigoProvincia < 1 || (codigoProvincia > 24 && codigoProvincia != 30)) {
            return Map.of(
                    "valida", false,
                    "cedula", cedula,
                    "error", "Los dos primeros digitos no corresponden a una provincia valida (01-24 o 30).");
        }

        // Validación 3: Tercer dígito (personas naturales: 0-5)
        int tercerDigito = Character.getNumericValue(cedula.charAt(2));
        // The regex above guarantees a digit, so getNumericValue yields 0 to 9, and only 6 to 9
        // are rejected.
        if (tercerDigito > 5) {
            return Map.of(
                    "valida", false,
                    "cedula", cedula,
                    "error", "El tercer digito (" + tercerDigito
                            + ") no es valido para una cedula de persona natural (debe ser 0-5).");
        }

        // Validación 4: Algoritmo de verificación (módulo 10)
        int[] coeficientes = { 2, 1, 2, 1, 2, 1, 2, 1, 2 };
        int suma = 0;

        // Only the first nine digits are weighted; the tenth is the check digit compared below.
        // Example: digit 8 at an even index gives 16, which is reduced to 7.
        for (int i = 0; i < 9; i++) {
            int digito = Character.getNumericValue(cedula.charAt(i));
            int resultado = digito * coeficientes[i];

            // Si el resultado es mayor a 9, se resta 9
            if (resultado > 9) {
                resultado -= 9;
            }
            suma += resultado;
        }

        // Obtener decena superior
        int digitoVerificadorCalculado = (10 - (suma % 10)) % 10;
        int digitoVerificadorReal = Character.getNumericValue(cedula.charAt(9));

        if (digitoVerificadorCalculado != digitoVerificadorReal) {
            return Map.of(
                    "valida", false,
                    "cedula", cedula,
                    "error", "El digito verificador no es correcto. La cedula no es valida.");
        }

        // Cédula válida
        String provincia = obtenerNombreProvincia(codigoProvincia);

        return Map.of(
                "valida", true,
                "cedula", cedula,
                "provincia_emision", provincia,
                "codigo_provincia", codigoProvincia,
                "mensaje", "La cedula " + cedula + " es valida. Emitida en " + provincia + ".");
    }

    /**
     * The default branch is not reached from validar_cedula, since codes outside 1 to 24 and 30
     * are rejected before this call.
     */
    private String obtenerNombreProvincia(int codigo) {
        return switch (codigo) {
            case 1 -> "Azuay";
            case 2 -> "Bolivar";
            case 3 -> "Canar";
            case 4 -> "Carchi";
            case 5 -> "Cotopaxi";
            case 6 -> "Chimborazo";
            case 7 -> "El Oro";
            case 8 -> "Esmeraldas";
            case 9 -> "Guayas";
            case 10 -> "Imbabura";
            case 11 -> "Loja";
            case 12 -> "Los Rios";
            case 13 -> "Manabi";
            case 14 -> "Morona Santiago";
            case 15 -> "Napo";
            case 16 -> "Pastaza";
            case 17 -> "Pichincha";
            case 18 -> "Tungurahua";
            case 19 -> "Zamora Chinchipe";
            case 20 -> "Galapagos";
            case 21 -> "Sucumbios";
            case 22 -> "Orellana";
            case 23 -> "Santo Domingo de los Tsachilas";
            case 24 -> "Santa Elena";
            case 30 -> "Ecuatoriano en el exterior";
            default -> "Desconocida";
        };
    }
}
