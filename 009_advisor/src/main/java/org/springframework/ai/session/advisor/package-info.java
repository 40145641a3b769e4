@NullMarked
package org.springframework.ai.session.advisor;

import org.jspecify.annotations.NullMarked;
