/*
 * Keeps the vector stores of RAG repositories in step with document add and delete events. Each
 * handler first checks that RAG is enabled, then lists the repositories that have a spec and a
 * Ready status phase, looks up each one's vector store, and runs the store changes on a
 * bounded-elastic scheduler. After a repository's store has changed, its resource is stamped with
 * a request-to-sync annotation and written back, with retries on optimistic-lock conflicts. A
 * failure in one repository is logged and skipped so the others still run. The chain is started
 * with subscribe, so each event method returns before the work is done.
 */
package run.halo.ai.rag;

import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.stream.Streams;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;
import org.springframework.context.event.EventListener;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.util.retry.Retry;

import run.halo.ai.supplier.RAGConfig;
import run.halo.ai.supplier.RAGConfigSupplier;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

@Slf4j
@Component
class DocumentListener {

    /**
     * Scheduler on which the synchronous vector store add and delete calls run, so they do not run
     * on the thread that subscribes.
     */
    private final Scheduler scheduler;

    private final VectorStoreManager vectorStoreManager;

    private final ReactiveExtensionClient client;

    private final RAGConfigSupplier ragConfigSupplier;

    /**
     * Supplies the instant written by applyRequestToSync; defaults to the system clock in UTC.
     */
    private Clock clock = Clock.systemUTC();

    public DocumentListener(VectorStoreManager vectorStoreManager,
            ReactiveExtensionClient client,
            RAGConfigSupplier ragConfigSupplier) {
        this.scheduler = Schedulers.boundedElastic();
        this.vectorStoreManager = vectorStoreManager;
        this.client = client;
        this.ragConfigSupplier = ragConfigSupplier;
    }

    /**
     * Resolves to false when the RAG config supplier emits nothing, so a missing config turns both
     * handlers into no-ops.
     */
    private Mono<Boolean> isRagEnabled() {
        return ragConfigSupplier.get()
            .map(RAGConfig::isEnabled)
            .defaultIfEmpty(false);
    }

    /**
     * For each ready repository, adds chunks of the event documents that pass its filters and
     * deletes by id those that do not, so a document that stops matching, for example one that
     * becomes unpublished or recycled, leaves that store.
     */
    @EventListener
    public void onDocAdded(HaloDocumentAddRequestEvent event) {
        // The one-minute timeout below covers all repositories together; when it fires, the
        // remaining work is cancelled and the error handler logs the timeout.
        isRagEnabled()
            .flatMapMany(enabled -> {
                if (!enabled) {
                    log.debug("Skipping document add because RAG is disabled");
                    return Flux.empty();
                }

                // Collected into a list once because it is streamed twice for each repository,
                // once for adds and once for deletes.
                var haloDocs = Streams.of(event.getDocuments()).toList();
                return client.listAll(Repository.class,
                        ListOptions.builder().build(),
                        ExtensionUtil.defaultSort())
                    .filter(repository -> repository.getSpec() != null
                        && repository.getStatus() != null
                        && Repository.RepositoryPhase.Ready.equals(
                            repository.getStatus().getPhase()))
                    .flatMap(repository -> {
                        // initialize document converter
                        var docConverter = new HaloDocumentConverter(
                            repository.getSpec().getChunkSize());
                        // A repository for which the manager returns no vector store gives an
                        // empty Mono and is skipped without a sync request. The converter above is
                        // built per repository because the chunk size comes from that repository's
                        // spec.
                        return Mono.justOrEmpty(vectorStoreManager.getVectorStore(
                                repository.getMetadata().getName()))
                            .flatMap(vectorStore -> Mono.fromRunnable(() -> {
                                    // The same predicate splits the batch, so a document lands in
                                    // toAdd or toDelete, never both. Example: with null filters, a
                                    // published, exposed, non-recycled document is added and a
                                    // recycled one is deleted.
                                    Predicate<HaloDocument> filter = (doc) ->
                                        HaloDocumentConverter.matchesFilters(doc,
                                            repository.getSpec().getFilters());
                                    // convert only documents matching the repository filters
                                    var toAdd = haloDocs.stream()
                                        .filter(filter)
                                        .map(docConverter::convert)
                                        .filter(Objects::nonNull)
                                        .flatMap(Collection::stream)
                                        .toList();
                                    if (!toAdd.isEmpty()) {
                                        vectorStore.add(toAdd);
                                        log.info("Added {} documents to repository: {}",
                                            toAdd.size(), repository.getMetadata().getName());
                                    }

                                    // These ids match the "id" metadata that HaloDocumentConverter
                                    // puts on every chunk, so performDelete removes all chunks of
                                    // each document.
                                    var toDelete = haloDocs.stream()
                                        .filter(Predicate.not(filter))
                                        .map(HaloDocument::getId)
                                        .toList();
                                    if (!toDelete.isEmpty()) {
                                        performDelete(vectorStore, toDelete);
                                        log.info("Deleted {} documents from repository: {}",
                                            toDelete.size(), repository.getMetadata().getName());
                                    }
                                })
                                .subscribeOn(scheduler)
                                .then(Mono.defer(() -> requestToSync(repository)))
                                .then()
                                .onErrorResume(t -> {
                                    // ignore the error to continue processing other repositories.
                                    log.error("Failed to add documents to repository: {}",
                                        repository.getMetadata().getName(),
                                        t);
                                    return Mono.empty();
                                })
                            );
                    });
            })
            .then()
            .timeout(Duration.ofMinutes(1))
            .subscribe(v -> {
                }, t -> log.error("Failed to add documents to vector store", t),
                () -> log.info("Added documents to vector store successfully")
            );
    }

    /**
     * Deletes the given ids from the store of every ready repository, without checking repository
     * filters, then requests a sync for each repository that has a store.
     */
    @EventListener
    public void onDocDeleted(HaloDocumentDeleteRequestEvent event) {
        isRagEnabled()
            .flatMapMany(enabled -> {
                if (!enabled) {
                    log.debug("Skipping document delete because RAG is disabled");
                    return Flux.empty();
                }

                return client.listAll(Repository.class,
                        ListOptions.builder().build(),
                        ExtensionUtil.defaultSort())
                    .filter(repository -> repository.getSpec() != null
                        && repository.getStatus() != null
                        && Repository.RepositoryPhase.Ready.equals(
                            repository.getStatus().getPhase()))
                    .flatMap(repository -> Mono.justOrEmpty(vectorStoreManager.getVectorStore(
                                repository.getMetadata().getName()))
                            .flatMap(vectorStore -> Mono.fromRunnable(
                                        () -> performDelete(vectorStore, Streams.of(event.getDocIds())
                                            .toList())
                                    )
                                    .subscribeOn(scheduler)
                                    .then(Mono.defer(() -> requestToSync(repository)))
                                    .then()
                                    .onErrorResume(t -> {
                                        // ignore the error to continue processing other repositories.
                                        log.error("Failed to delete documents from repository: {}",
                                            repository.getMetadata().getName(), t);
                                        return Mono.empty();
                                    })));
            })
            .then()
            .timeout(Duration.ofMinutes(1))
            .subscribe(v -> {
                }, t -> log.error("Failed to delete documents from vector store", t),
                () -> log.info("Deleted documents from vector store successfully")
            );
    }

    /**
     * Both handlers call this inside Mono.defer, so the timestamp is taken and the update sent
     * only after the store work has finished; a store failure skips it. On an optimistic-lock
     * conflict it refetches the latest repository, stamps it again and updates it, retrying that
     * fetch and update up to 5 times with exponential backoff from 200 ms, and only for further
     * lock conflicts; any other error goes to the caller.
     */
    private Mono<Repository> requestToSync(Repository repository) {
        // The caller's instance is stamped before the first update attempt.
        applyRequestToSync(repository);
        return client.update(repository)
            .onErrorResume(OptimisticLockingFailureException.class,
                e -> Mono.defer(() -> client.fetch(Repository.class, repository.getMetadata().getName()))
                    .doOnNext(this::applyRequestToSync)
                    .flatMap(client::update)
                    .retryWhen(Retry.backoff(5, Duration.ofMillis(200))
                        .filter(OptimisticLockingFailureException.class::isInstance))
            );
    }

    /**
     * Creates the annotation map when it is absent, then overwrites the request-to-sync key with
     * the clock's instant in ISO-8601 form, so repeated calls keep a single key holding the latest
     * time.
     */
    private void applyRequestToSync(Repository repository) {
        if (repository.getMetadata().getAnnotations() == null) {
            repository.getMetadata().setAnnotations(new HashMap<>());
        }
        repository.getMetadata().getAnnotations()
            .put("rag.ai.halo.run/request-to-sync", clock.instant().toString());
    }

    /**
     * Returns early on an empty list, so no IN filter with zero values reaches the store.
     * Otherwise a single delete call removes every entry whose id metadata is in the list.
     */
    private void performDelete(VectorStore vectorStore, List<String> ids) {
        if (ids.isEmpty()) {
            return;
        }
        var deleteExpression = new FilterExpressionBuilder()
            .in("id", ids.toArray())
            .build();
        vectorStore.delete(deleteExpression);
    }

}
