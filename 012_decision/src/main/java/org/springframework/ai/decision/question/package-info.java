@NullMarked
package org.springframework.ai.decision.question;

import org.jspecify.annotations.NullMarked;
