/*
 * Sends a sticker by POSTing a JSON body to the URL held in whatsapp.url.send.message, with a
 * bearer token read from whatsapp.token. The call blocks until the reply arrives, then returns an
 * already-completed empty Mono.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class WhatsAppToolServiceImpl implements WhatsAppToolService {
	/**
	 * The injected builder produces a new WebClient on each call.
	 */
	private final WebClient.Builder webClientBuilder;
	private final Environment env;

	@Tool(description = "Usa este metodo para ")
	@Override
	public Mono<Void> whatsapp_enviarStiker(RequestSendStiker requestSendStiker) {

		// Both properties are read on every call rather than once at startup, and getProperty
		// returns null when a key is absent.
		String URL = env.getProperty("whatsapp.url.send.message");
		String TOKEN = env.getProperty("whatsapp.token");
		log.info("WHATSAPP URL: {}", URL);

		Sticker sticker = new Sticker(requestSendStiker.id_stiker());
		// messaging_product, recipient_type and type are fixed, so only the recipient and the
		// sticker id vary per call.
		WhatsappStickerMessage whatsappStickerMessage = new WhatsappStickerMessage("whatsapp","individual",requestSendStiker.whatsapp(),"sticker",sticker);

		// Sent before the tool answers: a returned Mono is never subscribed by the tool caller.
		webClientBuilder.build()
				.post()
				.uri(URL)
				.header(HttpHeaders.AUTHORIZATION, "Bearer " + TOKEN)
				.contentType(MediaType.APPLICATION_JSON)
				.bodyValue(whatsappStickerMessage)
				.retrieve()
				.bodyToMono(String.class)
				.doOnNext(response -> log.info("📝 Comentario enviado al post: {}", response))
				.doOnError(e -> log.error("❌ Error enviando comentario al post", e))
				.block();
		// Reached only if block returned. An error status from retrieve is logged by doOnError and
		// then rethrown by block, so the tool call fails instead of returning.
		return Mono.empty();
	}
}
