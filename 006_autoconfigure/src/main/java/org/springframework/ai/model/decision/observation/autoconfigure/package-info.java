/**
 * Treats every type in this package as non-null unless annotated otherwise.
 */
@NullMarked
package org.springframework.ai.model.decision.observation.autoconfigure;

import org.jspecify.annotations.NullMarked;
