/*
 * Holds the editor's AI feature settings as three nested groups, each with an on/off flag and a
 * model selector. Lombok @Data generates the accessors, and each group starts pre-built, so
 * callers get defaults instead of null.
 */
package run.halo.ai.supplier;

import lombok.Data;

@Data
public class EditorConfig {

    private WriteAssistantConfig writeAssistant = new WriteAssistantConfig();

    private CopilotConfig copilot = new CopilotConfig();

    private AISettingsConfig aiSettings = new AISettingsConfig();

    @Data
    public static class WriteAssistantConfig {

        private boolean enabled = true;

        private SelectorModelConfig mainModel = new SelectorModelConfig();

        private SelectorModelConfig minorModel = new SelectorModelConfig();

    }

    @Data
    public static class CopilotConfig {

        /**
         * Unlike the other two groups, copilot starts switched off.
         */
        private boolean enabled = false;

        private SelectorModelConfig model = new SelectorModelConfig();

    }

    @Data
    public static class AISettingsConfig {

        private boolean enabled = true;

        private SelectorModelConfig model = new SelectorModelConfig();

    }

}
