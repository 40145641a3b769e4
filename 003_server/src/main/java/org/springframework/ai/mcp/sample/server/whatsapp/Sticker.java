/*
 * Wraps a sticker id, nested as the sticker field of WhatsappStickerMessage.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

record Sticker(String id){
}
