/*
 * Supplies the name-to-class map used to type data-part payloads.
 */
package run.halo.ai.core.ui;

import java.util.Map;

public interface UIDataTypes {

    Map<String, Class<?>> getDataTypes();
}
