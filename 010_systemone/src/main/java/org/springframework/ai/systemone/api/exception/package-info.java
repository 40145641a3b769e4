@NullMarked
package org.springframework.ai.systemone.api.exception;

import org.jspecify.annotations.NullMarked;
