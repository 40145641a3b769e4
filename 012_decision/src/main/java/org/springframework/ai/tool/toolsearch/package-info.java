@NullMarked
package org.springframework.ai.tool.toolsearch;

import org.jspecify.annotations.NullMarked;
