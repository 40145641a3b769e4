@NullMarked
package org.springframework.ai.systemone.api.response;

import org.jspecify.annotations.NullMarked;
