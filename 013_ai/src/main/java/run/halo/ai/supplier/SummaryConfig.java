/*
 * Holds summary settings through Lombok accessors: disabled by default, typewriter effect on,
 * model config preset.
 */
package run.halo.ai.supplier;

import lombok.Data;

@Data
public class SummaryConfig {
    private boolean enabled = false;
    private boolean typewriterEffect = true;
    private SelectorModelConfig model = new SelectorModelConfig();
}
