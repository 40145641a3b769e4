/*
 * JSON body for a sticker send; the record component names become the JSON keys.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

record WhatsappStickerMessage(String messaging_product, String recipient_type, String to, String type, Sticker sticker){
}
