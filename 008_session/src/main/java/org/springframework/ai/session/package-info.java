/**
 * Sessions: their event logs, filters, compaction and the default service.
 */
@NullMarked
package org.springframework.ai.session;

import org.jspecify.annotations.NullMarked;
