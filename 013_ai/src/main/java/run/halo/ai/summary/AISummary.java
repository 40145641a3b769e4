/*
 * Stores a generated summary of another resource as an extension. The spec holds the subject
 * reference, the summary text, the generation time and a hash of the source it came from. The
 * status holds the word count, the model name and the token counts. toSubjectRefKey builds the key
 * used to look a summary up by its subject.
 */
package run.halo.ai.summary;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.extension.Ref;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@GVK(
    group = "run.halo.ai",
    version = "v1alpha1",
    kind = "AISummary",
    singular = "aiSummary",
    plural = "aiSummaries"
)
public class AISummary extends AbstractExtension {
    private AISummarySpec spec = new AISummarySpec();

    private AISummaryStatus status = new AISummaryStatus();

    /**
     * Joins group, kind and name with slashes and leaves out the version, so group "g", kind
     * "Post" and name "p" give "g/Post/p".
     */
    public static String toSubjectRefKey(Ref subjectRef) {
        return subjectRef.getGroup() + "/" + subjectRef.getKind() + "/" + subjectRef.getName();
    }

    @ToString(callSuper = true)
    @Data
    public static class AISummarySpec {
        private Ref subjectRef;

        private String content;

        private Instant lastGeneratedTime;

        /**
         * Holds the post's release snapshot at generation time, which the reconciler compares to
         * decide whether to regenerate.
         */
        private String hash;

    }

    @ToString(callSuper = true)
    @Data
    public static class AISummaryStatus {
        private int wordCount = 0;

        private String modelName;

        private Integer inputToken = 0;

        private Integer outputToken = 0;

        private Integer totalToken = 0;

        private String errorMessage;
    }
}
