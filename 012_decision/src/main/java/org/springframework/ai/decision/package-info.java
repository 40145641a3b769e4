@NullMarked
package org.springframework.ai.decision;

import org.jspecify.annotations.NullMarked;
