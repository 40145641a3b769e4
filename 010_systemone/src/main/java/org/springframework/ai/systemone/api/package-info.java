@NullMarked
package org.springframework.ai.systemone.api;

import org.jspecify.annotations.NullMarked;
