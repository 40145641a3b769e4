/*
 * Pairs a submitted input with its wa_id, as listed in WhatsappResponse.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

record Contact(String input, String wa_id){
}
