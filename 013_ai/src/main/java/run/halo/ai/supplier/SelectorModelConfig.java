package run.halo.ai.supplier;

import lombok.Data;

/**
 * A model chosen in the settings: the provider's name and the model's.
 */
@Data
public class SelectorModelConfig {

    private String provider;

    private String model;
}
