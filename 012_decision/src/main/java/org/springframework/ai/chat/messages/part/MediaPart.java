/*
 * Wraps one media attachment of a message as a message part.
 */
package org.springframework.ai.chat.messages.part;

import org.springframework.ai.content.Media;

public record MediaPart(Media media) implements MessagePart {

}
