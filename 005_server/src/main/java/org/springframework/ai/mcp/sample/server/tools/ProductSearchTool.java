/*
 * Offers two catalog tools that both delegate to ProductSearchService.searchProducts: a search
 * that returns several matches and a detail lookup that asks for exactly one. The detail tool has
 * no separate lookup; it differs only in fixing the count to 1, so its result has the same shape
 * as a search result.
 */
package org.springframework.ai.mcp.sample.server.tools;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.mcp.sample.server.tools.service.ProductSearchService;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.stereotype.Service;

@Service
public class ProductSearchTool {

    private static final Logger logger = LoggerFactory.getLogger(ProductSearchTool.class);
    private final ProductSearchService productSearchService;

    public ProductSearchTool(ProductSearchService productSearchService) {
        this.productSearchService = productSearchService;
    }

    @JsonClassDescription("Argumentos para buscar productos")
    public record ProductSearchRequest(
            @JsonProperty(required = true) @JsonPropertyDescription("El término de búsqueda, por ejemplo 'cocinas', 'refrigeradoras'") String query,
            @JsonProperty(required = false, defaultValue = "3") @JsonPropertyDescription("Cantidad de productos a retornar. Por defecto 3.") Integer count) {
    }

    @Tool(description = "Busca productos en el catálogo de Marcimex. Retorna detalles como precio, imagen, especificaciones y opciones de pago. Útil cuando el usuario pregunta por disponibilidad, precios o características de productos específicos.")
    public Map<String, Object> search_products(ProductSearchRequest request) {
        logger.info("Tool Call: search_products query={}, count={}", request.query(), request.count());
        // This null check applies the default of 3 in code when count is omitted. Zero, negative
        // or large counts are passed to the service unchanged.
        int count = (request.count() != null) ? request.count() : 3;
        return productSearchService.searchProducts(request.query(), count);
    }

    @JsonClassDescription("Argumentos para obtener el detalle de un producto")
    public record ProductDetailRequest(
            @JsonProperty(required = true) @JsonPropertyDescription("El nombre o término exacto del producto, por ejemplo 'Refrigeradora Mabe 250Lt'") String query) {
    }

    @Tool(description = "Obtiene el detalle de un producto específico en el catálogo de Marcimex. Retorna información detallada como precio, imagen, especificaciones técnicas y opciones de pago. Útil cuando el usuario quiere conocer los detalles, características o precio de un producto en particular.")
    public Map<String, Object> search_product_detail(ProductDetailRequest request) {
        logger.info("Tool Call: search_product_detail query={}", request.query());
        // Count 1 limits the service to one product; the query goes through the same search path
        // as search_products.
        return productSearchService.searchProducts(request.query(), 1);
    }
}
