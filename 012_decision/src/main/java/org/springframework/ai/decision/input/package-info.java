@NullMarked
package org.springframework.ai.decision.input;

import org.jspecify.annotations.NullMarked;
