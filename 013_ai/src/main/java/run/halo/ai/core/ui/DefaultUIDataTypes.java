/*
 * Keeps a registry from data-part names to payload classes, filled by chained addDataType calls,
 * and hands it out as a read-only view.
 */
package run.halo.ai.core.ui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
public class DefaultUIDataTypes implements UIDataTypes {

    private Map<String, Class<?>> dataTypes = new HashMap<>();

    public DefaultUIDataTypes addDataType(String name, Class<?> clazz) {
        dataTypes.put(name, clazz);
        return this;
    }

    @Override
    public Map<String, Class<?>> getDataTypes() {
        // The view is live, so later additions still show through it.
        return Collections.unmodifiableMap(dataTypes);
    }
}
