/*
 * Mirrors a send reply: the product name, its contacts and its message ids.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

import java.util.List;

record WhatsappResponse(String messaging_product, List<Contact> contacts, List<MessageId> messages){
}
