/*
 * Holds a piece of plain message text as a message part.
 */
package org.springframework.ai.chat.messages.part;

public record TextPart(String text) implements MessagePart {

}
