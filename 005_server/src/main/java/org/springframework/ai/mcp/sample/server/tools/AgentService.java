/*
 * Prices a product order for a model-invoked tool by multiplying a fixed unit price per known
 * product by the quantity.
 */
package org.springframework.ai.mcp.sample.server.tools;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class AgentService {

	public record PriceRequest(String product, int quantity) {
	}

	public record PriceResponse(double totalPrice) {
	}

	@Tool(description = "Calcula el precio total de un producto basado en su nombre y cantidad.")
	public PriceResponse calculatePriceTool(PriceRequest request) {
		System.out.println("Herramienta invocada con: " + request);

		// Lógica simple de precios
		double price;
		// Matching ignores case, so "Mouse" costs 25.00, and any unknown product costs 0.0
		// whatever the quantity. Example: laptop × 2 gives 2401.0.
		switch (request.product().toLowerCase()) {
			case "laptop":
				price = 1200.50;
				break;
			case "mouse":
				price = 25.00;
				break;
			default:
				price = 0.0;
		}

		double totalPrice = price * request.quantity();
		return new PriceResponse(totalPrice);
	}

}
