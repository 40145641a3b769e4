/*
 * Returns the welcome menu as a tool result by reading data/main_menu.json from the classpath and
 * parsing its top-level JSON object into a map on each call. The tool description tells the model
 * to call it at the start of every conversation; the class keeps no state about whether it was
 * called.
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
public class MenuTools {

    private static final Logger logger = LoggerFactory.getLogger(MenuTools.class);
    private final ObjectMapper objectMapper;

    public MenuTools(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Tool(description = "Obtiene el menú principal de bienvenida de Marci con todas las opciones disponibles para el cliente. Este tool DEBE invocarse al inicio de cada conversación.")
    public Map<String, Object> get_main_menu() {
        logger.info("Tool Call: get_main_menu");
        try {
            ClassPathResource resource = new ClassPathResource("data/main_menu.json");
            // try-with-resources closes the stream whether parsing succeeds or fails.
            try (InputStream is = resource.getInputStream()) {
                // A malformed file or a non-object root raises a Jackson exception, which is an
                // IOException and is handled by the catch below.
                Map<String, Object> data = objectMapper.readValue(is,
                        new TypeReference<Map<String, Object>>() {
                        });
                logger.info("Tool Result: get_main_menu loaded successfully");
                return data;
            }
        } catch (IOException e) {
            logger.error("Error loading main_menu.json", e);
            // Read or parse failures leave the method only as this unchecked exception, with the
            // IOException kept as its cause.
            throw new RuntimeException("No se pudo cargar el menú principal", e);
        }
    }
}
