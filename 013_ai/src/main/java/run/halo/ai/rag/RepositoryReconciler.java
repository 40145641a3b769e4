/*
 * Reconciles Repository extensions into Lucene-backed vector stores. Each pass fetches the
 * repository, adds a protecting finalizer, and compares spec.indexingAt with
 * status.indexStartedAt. From that it starts a background RepositorySyncTask, polls a running one,
 * or makes sure a ready repository has a registered store. Running tasks are kept in a name-keyed
 * map that outlives single passes; requeued passes read a task's completion from it to move the
 * phase from Indexing to Ready or Failed. Blocking work runs on a private scheduler of virtual
 * threads. Each non-deletion pass recounts index statistics and saves the repository, while
 * deletion removes the store and its directory before dropping the finalizer.
 */
package run.halo.ai.rag;

import static org.springframework.util.StringUtils.hasText;
import static run.halo.app.extension.ExtensionUtil.addFinalizers;
import static run.halo.app.extension.ExtensionUtil.isDeleted;
import static run.halo.app.extension.ExtensionUtil.removeFinalizers;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.BytesRef;
import org.jetbrains.annotations.NotNull;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.ai.providers.AiClientGetter;
import run.halo.ai.rag.Repository.RepositoryPhase;
import run.halo.ai.rag.Repository.RepositoryStatus;
import run.halo.ai.supplier.RAGConfig;
import run.halo.ai.supplier.RAGConfigSupplier;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

@Component
@Slf4j
class RepositoryReconciler implements Reconciler<Request>, DisposableBean {

    /**
     * Added to every live repository so that its deletion waits until the vector store and index
     * directory have been cleaned up.
     */
    private static final String PROTECT_FINALIZER = "repository-protect";

    private final ReactiveExtensionClient client;

    private final VectorStoreManager vectorStoreManager;

    private final ExtensionGetter extensionGetter;

    private final Path luceneVectorStorePath;

    private final AiClientGetter aiClientGetter;

    private final RAGConfigSupplier ragConfigSupplier;

    /**
     * Used for all blocking work in this class (model lookup, store registration, file deletion,
     * index statistics) and disposed in destroy.
     */
    private final Scheduler scheduler;

    private final Clock clock = Clock.systemUTC();

    /**
     * Tasks keyed by repository name. A task is stored when indexing starts and read on later
     * requeued passes to learn whether it finished, so the map must live longer than one reconcile
     * call.
     */
    private final ConcurrentMap<String, RepositorySyncTask> indexingTasks = new ConcurrentHashMap<>();

    RepositoryReconciler(ReactiveExtensionClient client, VectorStoreManager vectorStoreManager,
        ExtensionGetter extensionGetter, PluginsRootGetter pluginsRoot,
        AiClientGetter aiClientGetter, RAGConfigSupplier ragConfigSupplier) {
        this.client = client;
        this.vectorStoreManager = vectorStoreManager;
        this.extensionGetter = extensionGetter;
        // One subdirectory per repository name under "indices/vector-store", a sibling of the
        // plugins root; deletion removes exactly that subdirectory.
        this.luceneVectorStorePath = pluginsRoot.get().getParent().resolve("indices")
            .resolve("vector-store");
        this.aiClientGetter = aiClientGetter;
        this.ragConfigSupplier = ragConfigSupplier;

        // Wraps a virtual-thread factory so each worker uses this class's class loader as its
        // context loader, rather than whatever the creating thread had, and is marked daemon.
        var threadFactory = new ThreadFactory() {
            private final ThreadFactory delegate =
                Thread.ofVirtual().name("repository-reconciler-scheduler-").factory();

            @Override
            public Thread newThread(@NotNull Runnable r) {
                var t = delegate.newThread(r);
                t.setContextClassLoader(RepositoryReconciler.class.getClassLoader());
                t.setDaemon(true);
                return t;
            }
        };

        // Thread cap and queue size are Reactor's defaults; workers idle for 60 seconds are
        // evicted.
        scheduler = Schedulers.newBoundedElastic(Schedulers.DEFAULT_BOUNDED_ELASTIC_SIZE,
            Schedulers.DEFAULT_BOUNDED_ELASTIC_QUEUESIZE, threadFactory, 60);
    }

    /**
     * An absent RAG config counts as disabled, so indexing is skipped until a config with enabled
     * set to true exists.
     */
    private Mono<Boolean> isRagEnabled() {
        return ragConfigSupplier.get()
            .map(RAGConfig::isEnabled)
            .defaultIfEmpty(false);
    }

    /**
     * A failure while disposing one task is logged instead of rethrown, so the remaining tasks and
     * the scheduler are still disposed.
     */
    @Override
    public void destroy() {
        for (var task : indexingTasks.values()) {
            try {
                task.dispose();
            } catch (Throwable t) {
                log.error("Failed to dispose indexing task", t);
            }
        }
        indexingTasks.clear();
        scheduler.dispose();
    }

    /**
     * Blocks up to 10 seconds on the reactive pipeline and returns its Result. It returns null
     * when the repository is not found or the deletion path completes empty.
     */
    @Override
    public Result reconcile(Request request) {
        var repositoryName = request.name();
        return client.fetch(Repository.class, repositoryName)
            .flatMap(repository -> {
                // Cleanup runs only when this pass actually removed the finalizer; if it was
                // already gone, the result stays empty and nothing is written.
                if (isDeleted(repository)) {
                    Mono<Result> result = Mono.empty();
                    if (removeFinalizers(repository.getMetadata(),
                        Set.of(PROTECT_FINALIZER))) {
                        // The store is unregistered with deleteData true and its directory deleted
                        // before the repository is saved, so the finalizer disappears only after
                        // cleanup succeeded. Mono.defer postpones building the update until then.
                        result = Mono.fromCallable(() -> {
                                vectorStoreManager.removeVectorStore(repositoryName, true);
                                return FileSystemUtils.deleteRecursively(
                                    luceneVectorStorePath.resolve(repositoryName));
                            })
                            // run the blocking cleanup on the dedicated scheduler
                            .subscribeOn(scheduler)
                            .then(Mono.defer(() -> client.update(repository)))
                            .then(Mono.empty());
                    }
                    return result;
                }

                // Persisted by the update at the end of the pipeline, together with any status
                // change.
                addFinalizers(repository.getMetadata(), Set.of(PROTECT_FINALIZER));

                if (repository.getStatus() == null) {
                    repository.setStatus(new Repository.RepositoryStatus());
                }
                final var status = repository.getStatus();

                // A null indexingAt stops any running task. An indexingAt after indexStartedAt, or
                // no recorded start, begins a new run; otherwise the phase is checked. Example:
                // indexingAt 10:05 with indexStartedAt 10:00 starts a run, and the new start is
                // the clock time at that pass, usually later than 10:05, so later passes fall to
                // the phase check.
                var indexingAt = repository.getSpec().getIndexingAt();
                Mono<Result> result = Mono.empty();
                if (indexingAt == null) {
                    // we will stop the current indexing task if it exists.
                    var task = indexingTasks.get(repositoryName);
                    // The task is disposed and forgotten; the status fields are left unchanged.
                    if (task != null) {
                        task.dispose();
                        indexingTasks.remove(repositoryName);
                    }
                } else if (status.getIndexStartedAt() == null
                    || indexingAt.isAfter(status.getIndexStartedAt())) {
                    result = isRagEnabled().flatMap(enabled -> {
                        if (!enabled) {
                            log.debug("Skipping indexing for repository {} because RAG is disabled",
                                repositoryName);
                            return Mono.empty();
                        }

                        // start indexing
                        return initializeVectorStore(repository, false)
                            .map(vectorStore -> {
                                var filters = repository.getSpec().getFilters();
                                var docConverter =
                                    new HaloDocumentConverter(repository.getSpec().getChunkSize());
                                // The task keeps the repository object fetched in this pass, whose
                                // spec filters decide which documents get indexed.
                                var task = new RepositorySyncTask(vectorStore, extensionGetter,
                                    repository, docConverter);

                                // An older run for the same name is cancelled before being
                                // replaced in the map, so it does not keep feeding the new store.
                                var previousTask = indexingTasks.get(repositoryName);
                                if (previousTask != null) {
                                    log.info("Cancel previous indexing task for repository: {}",
                                        repositoryName);
                                    previousTask.dispose();
                                }
                                indexingTasks.put(repositoryName, task);

                                log.info("Start to index repository: {}", repositoryName);
                                task.startAsync();

                                // Records a fresh start time and Indexing phase, then polls the
                                // task again in 5 seconds.
                                indexingStatus(status);
                                return Result.requeue(Duration.ofSeconds(5));
                            });
                    });
                } else {
                    // check the phase if indexingAt is not after the last indexStartedAt
                    var phase = status.getPhase();
                    switch (phase) {
                        case Indexing -> {
                            // When the in-memory map no longer holds the task, the repository is
                            // marked Failed. An unfinished task is polled again in 5 seconds. A
                            // finished one becomes Ready or Failed according to its exception and
                            // is removed from the map only if it is still the mapped task.
                            var task = indexingTasks.get(repositoryName);
                            if (task == null) {
                                failedStatus(status,
                                    "Indexing task is missing, please try to re-index");
                                result = Mono.just(Result.doNotRetry());
                            } else {
                                var completedAt = task.getCompletedAt();
                                if (completedAt == null) {
                                    result = Mono.just(Result.requeue(Duration.ofSeconds(5)));
                                } else {
                                    if (task.getException() == null) {
                                        readyStatus(status, task);
                                    } else {
                                        failedStatus(status, task.getException().getMessage());
                                        log.error("Failed to index repository: {}", repositoryName,
                                            task.getException());
                                    }

                                    // cleanup
                                    indexingTasks.remove(repositoryName, task);
                                }
                            }
                        }
                        // Restores a missing store for a ready repository without reindexing: the
                        // store is built only if none is registered.
                        case Ready -> {
                            // Ensure the vector store exists
                            result = isRagEnabled().flatMap(enabled -> {
                                if (enabled) {
                                    return initializeVectorStore(repository, true).then(Mono.empty());
                                }
                                return Mono.empty();
                            });
                        }
                        default -> {
                            // do nothing
                        }
                    }
                }
                // Any error becomes a Failed status carrying its message, and
                // InsufficientConfigException is not logged as an error. An empty result becomes
                // doNotRetry, and every remaining result recounts index statistics and saves the
                // repository before returning.
                return result
                    .onErrorResume(t -> {
                        failedStatus(status, t.getMessage());
                        if (!(t instanceof InsufficientConfigException)) {
                            log.error("Failed to index repository: {}", repositoryName, t);
                        }
                        return Mono.empty();
                    })
                    .switchIfEmpty(Mono.fromSupplier(Result::doNotRetry))
                    .flatMap(r -> populateIndexedCounts(repository)
                        .then(Mono.defer(() -> client.update(repository)))
                        .thenReturn(r));
            })
            .subscribeOn(Schedulers.immediate())
            .blockOptional(Duration.ofSeconds(10))
            .orElse(null);
    }

    /**
     * indexStartedAt is kept, so later passes compare new indexingAt values against the start of
     * this finished run.
     */
    private void readyStatus(RepositoryStatus status, RepositorySyncTask task) {
        status.setPhase(RepositoryPhase.Ready);
        status.setFailureMessage(null);
        status.setIndexCompletedAt(task.getCompletedAt());
    }

    /**
     * Clearing completion time and failure marks a run in progress; the new start time is what
     * later indexingAt values must exceed to trigger a rerun.
     */
    private void indexingStatus(RepositoryStatus status) {
        status.setPhase(RepositoryPhase.Indexing);
        status.setFailureMessage(null);
        status.setIndexStartedAt(clock.instant());
        status.setIndexCompletedAt(null);
    }

    /**
     * Clearing indexStartedAt makes any later pass with a non-null indexingAt take the start
     * branch, because a null start always does.
     */
    private void failedStatus(RepositoryStatus status, String message) {
        status.setPhase(RepositoryPhase.Failed);
        status.setFailureMessage(message);
        status.setIndexStartedAt(null);
        status.setIndexCompletedAt(null);
    }

    /**
     * Validates the embedding settings first. A missing config, provider or model name, or
     * dimensions of zero or below, fail with InsufficientConfigException before any blocking work.
     * With onlyIfAbsent true an already registered store is returned at once.
     */
    private Mono<VectorStore> initializeVectorStore(Repository repository, boolean onlyIfAbsent) {
        var repositoryName = repository.getMetadata().getName();
        var optionalVectorStore = vectorStoreManager.getVectorStore(repositoryName);
        if (onlyIfAbsent && optionalVectorStore.isPresent()) {
            return Mono.just(optionalVectorStore.get());
        }
        var embeddingModelConfig = repository.getSpec().getEmbeddingModel();
        if (embeddingModelConfig == null) {
            return Mono.error(new InsufficientConfigException("Embedding model is not configured"));
        }
        var provider = embeddingModelConfig.getProvider();
        if (!hasText(provider)) {
            return Mono.error(
                new InsufficientConfigException("Embedding model provider is not configured"));
        }
        var model = embeddingModelConfig.getModel();
        if (!hasText(model)) {
            return Mono.error(
                new InsufficientConfigException("Embedding model name is not configured"));
        }
        var dimensions = embeddingModelConfig.getDimensions();
        if (dimensions != null && dimensions <= 0) {
            return Mono.error(
                new InsufficientConfigException("Embedding model dimensions is invalid"));
        }

        // The lookup runs on the scheduler; a null from orElse makes fromCallable complete empty,
        // which switchIfEmpty turns into the "not available" error.
        return Mono.fromCallable(() -> {
                var embeddingModel =
                    aiClientGetter.getOptionalEmbeddingModel(provider, () -> {
                        var builder = EmbeddingOptions.builder().model(model);
                        if (dimensions != null) {
                            builder.dimensions(dimensions);
                        }
                        return builder.build();
                    });
                return embeddingModel.orElse(null);
            })
            .subscribeOn(scheduler)
            .switchIfEmpty(Mono.error(
                () -> new InsufficientConfigException("Embedding model provider is not available")))
            .map(embeddingModel -> (Supplier<VectorStore>) () -> {
                // A null or non-positive max batch size, for example 0, falls back to
                // DEFAULT_MAX_BATCH_SIZE of 36.
                Integer maxBatchSize = embeddingModelConfig.getMaxBatchSize();
                if (maxBatchSize == null || maxBatchSize <= 0) {
                    maxBatchSize = TokenCountAndSizeBatchingStrategy.DEFAULT_MAX_BATCH_SIZE;
                }
                return new LuceneVectorStore.LuceneVectorStoreBuilder(embeddingModel)
                    .path(luceneVectorStorePath.resolve(repositoryName))
                    .batchingStrategy(new TokenCountAndSizeBatchingStrategy(maxBatchSize))
                    .build();
            })
            .flatMap(vectorStore -> Mono.fromCallable(() -> {
                    // onlyIfAbsent true comes from the Ready branch and keeps an existing
                    // registration; false comes from the start branch and registers the new store.
                    if (onlyIfAbsent) {
                        return vectorStoreManager.computeVectorStoreIfAbsent(
                            repositoryName, vectorStore);
                    }
                    return vectorStoreManager.addVectorStore(repositoryName, vectorStore);
                })
                .subscribeOn(scheduler));
    }

    /**
     * Fills indexedChunks and indexedDocs from the live index. It returns empty without touching
     * status when no store is registered or its native client is not an open IndexWriter.
     */
    private Mono<Void> populateIndexedCounts(Repository repository) {
        final String repositoryName = repository.getMetadata().getName();
        Optional<VectorStore> vectorStore =
            vectorStoreManager.getVectorStore(repositoryName);
        if (vectorStore.isEmpty()) {
            log.debug("Vector store is not available for repository: {}", repositoryName);
            return Mono.empty();
        }
        Optional<Object> nativeClient = vectorStore.get().getNativeClient();
        if (nativeClient.isEmpty() || !(nativeClient.get() instanceof IndexWriter indexWriter)) {
            log.debug("Native client is not available or not an IndexWriter " +
                "for repository: {}", repositoryName);
            return Mono.empty();
        }
        if (!indexWriter.isOpen()) {
            log.debug("IndexWriter is not open for repository: {}", repositoryName);
            return Mono.empty();
        }
        // indexedChunks is the writer's numDocs, so every chunk counts as one Lucene document.
        // indexedDocs counts distinct metadata.id values across all segments: segments holding {a,
        // b} and {b, c} give 3.
        return Mono.fromCallable(() -> {
                log.info("Populating indexed counts for repository: {}", repositoryName);
                IndexWriter.DocStats docStats = indexWriter.getDocStats();
                if (repository.getStatus() == null) {
                    repository.setStatus(new RepositoryStatus());
                }
                repository.getStatus().setIndexedChunks((long) docStats.numDocs);
                // A reader opened from the writer sees its current contents; try-with-resources
                // closes it once counting is done.
                try (DirectoryReader indexReader = DirectoryReader.open(indexWriter)) {
                    // Collect doc fields unique id to count the number of unique docs
                    var uniqueDocIds = new HashSet<BytesRef>();
                    for (LeafReaderContext context : indexReader.leaves()) {
                        LeafReader reader = context.reader();
                        SortedSetDocValues values =
                            reader.getSortedSetDocValues("metadata.id");
                        if (values != null) {
                            long count = values.getValueCount();
                            for (int i = 0; i < count; i++) {
                                // Lucene may reuse the BytesRef returned by lookupOrd, so each
                                // value is deep-copied before it goes into the set.
                                uniqueDocIds.add(BytesRef.deepCopyOf(values.lookupOrd(i)));
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        uniqueDocIds.forEach(uniqueDocId ->
                            log.debug("Collected unique doc ID: {}", uniqueDocId.utf8ToString()));
                    }
                    repository.getStatus().setIndexedDocs((long) uniqueDocIds.size());
                }
                log.info("Populated indexed counts for repository: {}, docs: {}, chunks: {}",
                    repositoryName, repository.getStatus().getIndexedDocs(),
                    repository.getStatus().getIndexedChunks());
                return null;
            })
            .subscribeOn(scheduler)
            .then();
    }

    /**
     * Registers this reconciler for Repository extensions.
     */
    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new Repository())
            .build();
    }
}
