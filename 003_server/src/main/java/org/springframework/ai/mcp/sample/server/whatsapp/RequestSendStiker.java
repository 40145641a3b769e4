/*
 * Tool input: the recipient, sent as the message's to field, and the sticker id.
 */
package org.springframework.ai.mcp.sample.server.whatsapp;

record RequestSendStiker(String whatsapp, String id_stiker) { }
