/*
 * Serves the product category list as a tool by reading data/product_categories.json from the
 * classpath and returning its top-level JSON object as a map. Nothing is cached, so every call
 * opens and parses the file again.
 */
package org.springframework.ai.mcp.sample.server.tools;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
public class CategoryTools {

    private static final Logger logger = LoggerFactory.getLogger(CategoryTools.class);
    private final ObjectMapper objectMapper;

    public CategoryTools(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Tool(description = "Obtiene las categorías de productos disponibles en Marcimex: Refrigeración, Lavado y secado, Tecnología, Audio y video, Electromenores, Muebles y Movilidad.")
    public Map<String, Object> get_product_categories() {
        logger.info("Tool Call: get_product_categories");
        try {
            // The path is relative to the classpath root; if the file is absent, getInputStream
            // throws an IOException that the catch below wraps.
            ClassPathResource resource = new ClassPathResource("data/product_categories.json");
            try (InputStream is = resource.getInputStream()) {
                // The file must hold a JSON object at top level; an array, a scalar or broken JSON
                // raises a Jackson exception, which is an IOException and lands in the catch.
                Map<String, Object> data = objectMapper.readValue(is,
                        new TypeReference<Map<String, Object>>() {
                        });
                logger.info("Tool Result: get_product_categories loaded successfully");
                return data;
            }
        } catch (IOException e) {
            logger.error("Error loading product_categories.json", e);
            // Wrapping keeps the tool signature free of checked exceptions while the original
            // IOException stays attached as the cause.
            throw new RuntimeException("No se pudo cargar las categorías de productos", e);
        }
    }
}
