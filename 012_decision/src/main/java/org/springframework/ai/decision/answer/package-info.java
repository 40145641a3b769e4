@NullMarked
package org.springframework.ai.decision.answer;

import org.jspecify.annotations.NullMarked;
