/*
 * Declares the Application extension resource. It is a data holder whose spec collects display
 * fields, a repository name, prompt texts, retrieval limits, chat-model options and allowed roles.
 * Lombok generates its accessors, and equality and toString include the inherited extension
 * fields.
 */
package run.halo.ai.rag;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(kind = "Application", group = "rag.ai.halo.run", version = "v1alpha1",
    singular = "application", plural = "applications"
)
public class Application extends AbstractExtension {

    /**
     * Initialized eagerly, like chatModel and accessControl, so a newly built instance has no null
     * nested object until a setter replaces it.
     */
    private ApplicationSpec spec = new ApplicationSpec();

    @Data
    public static class ApplicationSpec {

        private String displayName;

        private String icon;

        private boolean enabled;

        private String repositoryName;

        private String systemRoleMessage;

        private String promptTemplate;

        private String prologue;

        private String emptyContextPromptTemplate;

        private boolean stream;

        private boolean chatMemory;

        /**
         * Numeric options are boxed, so null can mark an unset value, unlike the boolean flags
         * above, which default to false.
         */
        private Integer maxMessages;

        private Integer topK;

        private Double similarityThreshold;

        private String presetQuestions;

        private ApplicationChatModel chatModel = new ApplicationChatModel();

        private ApplicationAccessControl accessControl = new ApplicationAccessControl();
    }

    @Data
    public static class ApplicationAccessControl {

        /**
         * Has no default, so this list stays null unless set.
         */
        private List<String> allowedRoles;
    }

    @Data
    public static class ApplicationChatModel {

        private String provider;

        private String model;

        private Integer maxTokens;

        private Double temperature;

        private Double frequencyPenalty;

        private Double presencePenalty;

        private Integer topK;

        private Double topP;
    }
}
