@NullMarked
package org.springframework.ai.systemone.aot;

import org.jspecify.annotations.NullMarked;
