/*
 * Defines the Repository extension resource: its spec describes which documents to index (display
 * name, filters by type, categories and tags, chunk size, indexing time, embedding model
 * settings), and its status records indexing progress. Lombok generates the accessors, equality
 * and string forms, including the parent extension's fields. Callers use isReady to decide whether
 * a repository may be searched.
 */
package run.halo.ai.rag;

import java.time.Instant;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Repository holds the information of a document's repository.
 */
@Data
@GVK(kind = "Repository", group = "rag.ai.halo.run", version = "v1alpha1",
    singular = "repository", plural = "repositories")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Repository extends AbstractExtension {

    public static final String REQUEST_TO_SYNC_ANNO =
        "rag.ai.halo.run/request-to-sync";

    /**
     * Spec starts as an empty object, so getSpec is non-null on a new instance, while status
     * starts null until something sets it.
     */
    private RepositorySpec spec = new RepositorySpec();

    private RepositoryStatus status;

    /**
     * Whether the repository is ready to use.
     */
    public static boolean isReady(Repository repository) {
        // Returns false for a null repository, a null status, a null phase, or the Indexing and
        // Failed phases. Only Ready yields true, since equals with a null argument is false.
        return repository != null && repository.getStatus() != null
            && RepositoryPhase.Ready.equals(repository.getStatus().getPhase());
    }

    @Data
    @EqualsAndHashCode
    @ToString
    public static class RepositorySpec {

        private String displayName;

        private List<RepositoryFilter> filters;

        private Integer chunkSize;

        private Instant indexingAt;

        private RepositoryEmbeddingModel embeddingModel;

    }

    @Data
    @EqualsAndHashCode
    @ToString
    public static class RepositoryEmbeddingModel {

        private String provider;

        private String model;

        private Integer dimensions;

        private Integer maxBatchSize;

    }

    public enum RepositoryPhase {
        Indexing,
        Ready,
        Failed,
    }

    @Data
    public static class RepositoryFilter {

        private String type;

        private List<String> categories;

        private List<String> tags;

    }

    @Data
    @EqualsAndHashCode
    @ToString
    public static class RepositoryStatus {

        /**
         * Stays null until set, which isReady treats the same as not ready.
         */
        private RepositoryPhase phase;

        private String failureMessage;

        private Long indexedDocs;

        private Long indexedChunks;

        private Instant indexStartedAt;

        private Instant indexCompletedAt;
    }
}
