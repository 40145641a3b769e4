package run.halo.ai.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One model of a provider as the model selector lists it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ModelListItem {

    private String label;

    private String value;

    private long created;
}
