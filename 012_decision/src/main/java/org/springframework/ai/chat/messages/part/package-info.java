/**
 * Makes unannotated types in the message-part package non-null under JSpecify rules.
 */
@NullMarked
package org.springframework.ai.chat.messages.part;

import org.jspecify.annotations.NullMarked;
