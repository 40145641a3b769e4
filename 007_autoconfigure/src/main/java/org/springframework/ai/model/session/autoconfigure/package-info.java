/**
 * Treats types in this package as non-null by default, per JSpecify, unless marked nullable.
 */
@NullMarked
package org.springframework.ai.model.session.autoconfigure;

import org.jspecify.annotations.NullMarked;
