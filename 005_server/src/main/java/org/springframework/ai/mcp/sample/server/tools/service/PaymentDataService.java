/*
 * Reads the payment options JSON from the classpath on every call and parses it into a generic
 * string-keyed map. Nothing is cached between calls.
 */
package org.springframework.ai.mcp.sample.server.tools.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Payment channels, methods and bank accounts, read from data/payment_options.json.
 */
@Service
@RequiredArgsConstructor
public class PaymentDataService {

	private final ObjectMapper objectMapper;

	public Map<String, Object> getPaymentOptions() {
		// try-with-resources closes the stream even when parsing fails.
		try (InputStream is = new ClassPathResource("data/payment_options.json").getInputStream()) {
			return objectMapper.readValue(is, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			// A missing file and malformed JSON both end here as one unchecked exception, so
			// callers never handle IOException.
			throw new RuntimeException("No se pudo cargar las opciones de pago", e);
		}
	}

}
