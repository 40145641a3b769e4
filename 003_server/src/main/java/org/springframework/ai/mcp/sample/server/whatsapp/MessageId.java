/*
 * Wraps a single message id; WhatsappResponse holds a list of these.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

record MessageId(String id){
}
