/*
 * Exposes the payment options from PaymentDataService as a tool, passing the service's map through
 * unchanged and logging the entire result at info level.
 */
package org.springframework.ai.mcp.sample.server.tools;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.mcp.sample.server.tools.service.PaymentDataService;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class PaymentTools {

    private static final Logger logger = LoggerFactory.getLogger(PaymentTools.class);
    private final PaymentDataService paymentDataService;

    public PaymentTools(PaymentDataService paymentDataService) {
        this.paymentDataService = paymentDataService;
    }

    @Tool(description = "Obtiene las opciones de pago disponibles: canales de recaudación, métodos de pago y cuentas bancarias de MARCIMEX S.A.")
    public Map<String, Object> get_payment_options() {
        logger.info("Tool Call: get_payment_options");
        var result = paymentDataService.getPaymentOptions();
        // The whole map is written to the log on every call, so its size directly drives log
        // volume.
        logger.info("Tool Result: get_payment_options result: {}", result);
        return result;
    }
}
