/*
 * Contract for the tool that sends a sticker to a WhatsApp recipient.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

import reactor.core.publisher.Mono;

public interface WhatsAppToolService {
	Mono<Void> whatsapp_enviarStiker(RequestSendStiker requestSendStiker);
}
