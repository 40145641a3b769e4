/*
 * Runs one full reindex of a repository into a vector store in the background. If the store's
 * native client is an IndexWriter, the index is first emptied and committed. Documents are then
 * streamed from every HaloDocumentsProvider extension, filtered by the repository filters,
 * converted into chunk documents and added in groups of 20. startAsync returns at once and
 * publishes its outcome through completedAt, success and exception, which the reconciler polls;
 * dispose cancels the subscription.
 */
package run.halo.ai.rag;

import static run.halo.ai.rag.HaloDocumentConverter.matchesFilters;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.lucene.index.IndexWriter;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.VectorStore;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.search.HaloDocumentsProvider;

@Slf4j
class RepositorySyncTask implements Disposable {

    private final VectorStore vectorStore;

    private final ExtensionGetter extensionGetter;

    private final Repository repository;

    private final Scheduler scheduler = Schedulers.boundedElastic();

    /**
     * Subscription of the running pipeline, set by startAsync and null before it.
     */
    private Disposable disposable;

    /**
     * Volatile and written last, so a caller that sees it also sees success and exception.
     */
    @Getter
    private volatile Instant completedAt;

    @Getter
    private boolean success;

    @Getter
    private Throwable exception;

    private final Clock clock;

    private final HaloDocumentConverter documentConverter;

    public RepositorySyncTask(VectorStore vectorStore, ExtensionGetter extensionGetter,
        Repository repository, HaloDocumentConverter documentConverter) {
        this.vectorStore = vectorStore;
        this.extensionGetter = extensionGetter;
        this.repository = repository;
        this.clock = Clock.systemUTC();
        this.documentConverter = documentConverter;
    }

    @Override
    public void dispose() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Also true before startAsync, when no subscription exists yet.
     */
    @Override
    public boolean isDisposed() {
        return disposable == null || disposable.isDisposed();
    }

    public void startAsync() {
        // Batches are handled concurrently on scheduler threads, so the counters are atomic.
        var indexedDocCount = new AtomicLong();
        var indexedChunkCount = new AtomicLong();

        // Emptying the index first makes each run a full rebuild; stores whose native client is
        // not an IndexWriter are not cleared.
        Mono<Object> deleteAllDocs = Mono.fromCallable(() -> {
                Optional<Object> nativeClient = vectorStore.getNativeClient();
                if (nativeClient.isPresent() && nativeClient.get() instanceof IndexWriter indexWriter) {
                    log.info("Deleting all documents in vector store before indexing");
                    indexWriter.deleteAll(); // deleting all docs as by default, each time it
                    // will run a full indexing
                    indexWriter.commit();
                }
                return null;
            })
            .subscribeOn(scheduler)
            .doOnSuccess(v -> log.info("Deleted all documents in vector store"));

        // Providers and batches are processed concurrently by flatMap. Documents whose conversion
        // returns null are dropped, and each other result adds all its chunks: 20 documents
        // producing 3 chunks each give one add call with 60 chunks.
        Mono<Void> addAllDocs = extensionGetter
            .getExtensions(HaloDocumentsProvider.class)
            .flatMap(HaloDocumentsProvider::fetchAll)
            .filter(doc -> matchesFilters(doc, this.repository.getSpec().getFilters()))
            .buffer(20)
            .flatMap(docs -> Mono.defer(() -> Mono.fromRunnable(() -> {
                    if (log.isDebugEnabled()) {
                        docs.forEach(doc -> log.debug("Indexing document ID: {}, Title: {}",
                            doc.getId(), doc.getTitle()));
                    }
                    // Counted before conversion, so documents that convert to null are still
                    // included.
                    indexedDocCount.addAndGet(docs.size());
                    List<org.springframework.ai.document.Document> collectedDocs = docs.stream()
                        .map(documentConverter::convert)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .toList();
                    indexedChunkCount.addAndGet(collectedDocs.size());
                    vectorStore.add(collectedDocs);
                }))
                .subscribeOn(scheduler)
            )
            .then();

        // Cancelling through dispose runs neither handler, so a disposed task keeps a null
        // completedAt and reports neither success nor exception.
        disposable =
            deleteAllDocs
                .then(addAllDocs)
                .subscribeOn(scheduler)
                .subscribe(
                    v -> {
                    },
                    e -> {
                        this.exception = e;
                        this.completedAt = clock.instant();
                    },
                    () -> {
                        this.success = true;
                        this.completedAt = clock.instant();
                        log.info("Completed indexing {} document(s) and {} chunk(s)",
                            indexedDocCount.get(), indexedChunkCount.get());
                        log.info("Completed indexing at {} for {}", completedAt,
                            repository.getMetadata().getName());
                    });
    }
}
