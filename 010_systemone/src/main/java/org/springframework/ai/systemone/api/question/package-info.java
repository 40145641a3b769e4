@NullMarked
package org.springframework.ai.systemone.api.question;

import org.jspecify.annotations.NullMarked;
