@NullMarked
package org.springframework.ai.systemone;

import org.jspecify.annotations.NullMarked;
