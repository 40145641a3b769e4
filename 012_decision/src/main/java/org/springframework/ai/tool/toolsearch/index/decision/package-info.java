@NullMarked
package org.springframework.ai.tool.toolsearch.index.decision;

import org.jspecify.annotations.NullMarked;
