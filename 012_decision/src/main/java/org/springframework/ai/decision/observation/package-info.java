/**
 * Declares the observation package null-marked: unannotated types count as non-null.
 */
@NullMarked
package org.springframework.ai.decision.observation;

import org.jspecify.annotations.NullMarked;
