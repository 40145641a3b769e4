/*
 * Keeps Spring AI documents in a Lucene index. Each entry holds its embedding as a KNN vector, its
 * text and its metadata JSON stored for reading back, and its metadata values indexed under
 * "metadata."-prefixed fields so that filter queries can match them. The builder chooses a
 * heap-backed or filesystem directory, and the constructor opens one IndexWriter that every add,
 * delete and search goes through. doAdd embeds the text documents and, in one update, replaces
 * every earlier entry that shares a source id held in the "id" metadata key. Searches open a
 * near-real-time reader on the writer, run a filtered KNN query, drop weak hits and rebuild
 * documents from stored fields.
 */
package run.halo.ai.rag;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.codecs.Codec;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.springframework.ai.document.Document;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingOptions;
import org.springframework.ai.observation.conventions.VectorStoreSimilarityMetric;
import org.springframework.ai.vectorstore.AbstractVectorStoreBuilder;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.filter.FilterExpressionConverter;
import org.springframework.ai.vectorstore.observation.AbstractObservationVectorStore;
import org.springframework.ai.vectorstore.observation.VectorStoreObservationContext;
import org.springframework.lang.NonNull;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileSystemUtils;

@Slf4j
class LuceneVectorStore extends AbstractObservationVectorStore implements Closeable, Destroyable {

    /**
     * Names both the Lucene field holding the Spring AI document id and the metadata key holding
     * the source id; with METADATA_FIELD_PREFIX it names the indexed source id that doAdd replaces
     * by.
     */
    public static final String ID_FIELD = "id";

    private static final String TEXT_FIELD = "text";

    private static final String EMBEDDING_FIELD = "embedding";

    private static final String METADATA_FIELD_PREFIX = "metadata.";

    /**
     * Holds the whole metadata map as JSON, stored but not indexed; search results get metadata
     * only from here, because the prefixed metadata fields are indexed with Store.NO.
     */
    private static final String METADATA_JSON_FIELD = "metadata_json";

    private final Directory directory;

    private final Analyzer analyzer;

    private final IndexWriter indexWriter;

    private final ObjectMapper objectMapper;

    private final FilterExpressionConverter filterExpressionConverter =
        new LuceneFilterExpressionConverter();

    public LuceneVectorStore(LuceneVectorStoreBuilder builder) {
        super(builder);

        // Instants are written as ISO text rather than numbers, so a value read back from the JSON
        // in a search result is a String, not an Instant.
        this.objectMapper = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
            .build();

        // An in-memory store loses its index on close; a persistent one needs the builder's path,
        // which build() checks.
        try {
            if (builder.isInMemory()) {
                this.directory = new ByteBuffersDirectory();
            } else {
                this.directory = FSDirectory.open(builder.getPath());
            }
            this.analyzer = new StandardAnalyzer();
            final var luceneCodec = new HaloLuceneCodec(Codec.getDefault());
            IndexWriterConfig writerConfig = new IndexWriterConfig(analyzer).setCodec(luceneCodec);
            this.indexWriter = new IndexWriter(directory, writerConfig);
        } catch (IOException e) {
            // A failure can come before every final field is assigned, which is why close() checks
            // each field for null; the store is closed quietly, with errors only logged, and the
            // IOException is rethrown unchecked.
            IOUtils.closeQuietly(this,
                ioe -> log.error("Failed to close Lucene vector store after initialization failure",
                    ioe));
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        if (indexWriter != null) {
            indexWriter.close();
        }
        if (analyzer != null) {
            analyzer.close();
        }
        if (directory != null) {
            directory.close();
        }
    }

    @Override
    public void destroy() throws Exception {
        Path path = null;

        final var directory = indexWriter.getDirectory();
        if (directory instanceof FSDirectory fsDirectory) {
            path = fsDirectory.getDirectory();
        }


        close();

        if(path != null) {
            FileSystemUtils.deleteRecursively(path);

            log.info("Deleted Lucene vector store directory: {}", path);
        }
    }

    @Override
    public void doAdd(List<Document> documents) {
        // Null or empty input returns before the embedding model is called.
        if (CollectionUtils.isEmpty(documents)) {
            log.debug("No documents to add, skipping");
            return;
        }

        // 这里需要 Halo 里的 doc id，需要的可以检查 doc id 是否为空
        final var originalDocIds = new HashSet<String>();

        // Only text documents with a source id in metadata go on; the rest are dropped without an
        // error.
        final List<Document> filteredDocs = documents.stream()
            .filter(Document::isText)
            .filter(document -> document.getMetadata().get(ID_FIELD) != null)
            .peek(document -> log.info(
                "Adding document ID {}/{} to Lucene vector store",
                document.getMetadata().get(ID_FIELD),
                document.getId()
            ))
            .toList();

        // Embed
        final var embeddings = this.embeddingModel.embed(
            filteredDocs,
            EmbeddingOptions.builder().build(),
            this.batchingStrategy
        );

        final var luceneDocs = new ArrayList<org.apache.lucene.document.Document>(
            filteredDocs.size());

        // embeddings.get(i) is paired with filteredDocs.get(i), relying on the model returning one
        // vector per document in input order.
        for (int i = 0; i < filteredDocs.size(); i++) {
            final var doc = filteredDocs.get(i);
            final var embedding = embeddings.get(i);

            if (log.isDebugEnabled()) {
                log.debug("Document ID {} embedded to vector with dimension {}", doc.getId(),
                    embedding.length);
            }

            // The set collapses duplicates, e.g. three chunks of one post with id "p1" yield the
            // single term "p1" for the replace step.
            String originalId = Objects.toString(doc.getMetadata().get(ID_FIELD));
            originalDocIds.add(originalId);

            // 将解析后的文档对象转换为 Lucene Document
            org.apache.lucene.document.Document luceneDoc =
                new org.apache.lucene.document.Document();
            // A StringField is one untokenized term, so doDelete(List) can match the exact id; it
            // is stored so search results can return it.
            luceneDoc.add(new StringField(ID_FIELD, doc.getId(), org.apache.lucene.document.Field.Store.YES));
            // The text is only stored, for reading back; it is not indexed, so no length limit of
            // an index term applies to it.
            luceneDoc.add(new StoredField(TEXT_FIELD, Objects.requireNonNull(doc.getText())));
            // Lucene requires every vector in this field to share one dimension, and this
            // constructor uses Euclidean similarity, matching the metric reported in the
            // observation context.
            luceneDoc.add(new KnnFloatVectorField(EMBEDDING_FIELD, embedding));

            // With empty metadata neither prefixed fields nor METADATA_JSON_FIELD are written, so
            // such a document comes back from search without metadata.
            if (!CollectionUtils.isEmpty(doc.getMetadata())) {
                // 添加每个元数据字段
                doc.getMetadata().forEach((key, value) -> {
                    String fieldName = METADATA_FIELD_PREFIX + key;

                    // The source id is indexed as an exact term, which the TermInSetQuery in the
                    // replace step matches, and also as sorted-set doc values; the return skips
                    // the type switch for this key.
                    if (ID_FIELD.equals(key)) { // the id is also indexed as doc values
                        luceneDoc.add(new StringField(fieldName, value.toString(),
                            org.apache.lucene.document.Field.Store.NO));
                        luceneDoc.add(new SortedSetDocValuesField(fieldName, new BytesRef(value.toString())));
                        return;
                    }

                    // Pattern switch has no null case, so a null metadata value throws
                    // NullPointerException here and aborts the whole add before anything is
                    // written.
                    switch (value) {
                        // Integer, Float and Double become numeric fields for exact and range
                        // queries; a Long falls to the default branch, so 42L is indexed only as
                        // the term "42".
                        case Integer intValue ->
                            luceneDoc.add(new IntField(fieldName, intValue, org.apache.lucene.document.Field.Store.NO));
                        case Float f ->
                            luceneDoc.add(new FloatField(fieldName, f, org.apache.lucene.document.Field.Store.NO));
                        // Booleans become the terms "true" or "false", matched as text.
                        case Boolean b -> luceneDoc.add(new StringField(fieldName, Boolean.toString(b), org.apache.lucene.document.Field.Store.NO));
                        case Double d ->
                            luceneDoc.add(new DoubleField(fieldName, d, org.apache.lucene.document.Field.Store.NO));
                        // Instants are indexed as epoch milliseconds, e.g. one second past the
                        // epoch becomes 1000, so filters must compare millisecond numbers.
                        case Instant instant ->
                            luceneDoc.add(new LongPoint(fieldName, instant.toEpochMilli()));

                        // Each String element becomes its own term under the same field name, so a
                        // filter on any one value matches; non-String elements are skipped.
                        case List<?> list -> {
                            for (final var val : list) {
                                if (val instanceof String str) {
                                    luceneDoc.add(new StringField(fieldName, str, org.apache.lucene.document.Field.Store.NO));
                                }
                            }
                        }
                        default -> luceneDoc.add(new StringField(fieldName, value.toString(),
                            org.apache.lucene.document.Field.Store.NO));
                    }
                });

                // A serialization failure throws inside the loop, before updateDocuments, so
                // nothing from this call reaches the index.
                try {
                    String metadataJson = objectMapper.writeValueAsString(doc.getMetadata());
                    luceneDoc.add(new StoredField(METADATA_JSON_FIELD, metadataJson));
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
            }
            luceneDocs.add(luceneDoc);
        }

        // delete old documents
        final Set<BytesRef> terms = originalDocIds.stream()
            .map(
                BytesRef::new
            )
            .collect(Collectors.toSet());
        try {
            // Deletes every entry whose metadata.id is among the incoming source ids and adds the
            // new entries as one atomic block, so re-adding a post that shrank from 5 chunks to 3
            // leaves no stale 2; commit then makes the change durable.
            indexWriter.updateDocuments(
                new TermInSetQuery(METADATA_FIELD_PREFIX + ID_FIELD, terms), luceneDocs
            );
            log.info("Deleting {} old documents before adding new ones", originalDocIds.size());
            indexWriter.commit();
            log.info("Added {} documents to Lucene vector store", documents.size());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void doDelete(List<String> idList) {
        log.debug("Deleting {} documents from Lucene vector store", idList.size());

        final var terms = idList.stream().map(BytesRef::new)
            .collect(Collectors.toSet());

        try {
            indexWriter.deleteDocuments(new TermInSetQuery(ID_FIELD, terms));
            indexWriter.commit();
            log.info("Deleted documents successfully");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doDelete(Filter.Expression filterExpression) {
        // The filter is turned into query-parser syntax and parsed; a parse error is rethrown
        // before anything is deleted.
        final var queryString = filterExpressionConverter.convertExpression(filterExpression);
        log.debug("Deleting documents from Lucene vector store with filter: {}", queryString);

        final var parser = new StandardQueryParser(null);
        try {
            final var query = parser.parse(queryString, null);
            indexWriter.deleteDocuments(query);
            indexWriter.commit();
            log.info("Deleted documents successfully");
        } catch (IOException | QueryNodeException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<Document> doSimilaritySearch(SearchRequest request) {
        // A near-real-time reader sees everything the writer holds, including changes not yet
        // committed, and is closed when the search ends.
        try (var indexReader = DirectoryReader.open(indexWriter)) {
            final var searcher = new IndexSearcher(indexReader);
            final var filterExpression = request.getFilterExpression();

            Query filterQuery = null;
            if (request.hasFilterExpression()) {
                final var filterQueryString =
                    filterExpressionConverter.convertExpression(filterExpression);

                final var parser = new StandardQueryParser(null);
                // The parsed filter is handed to the KNN query, so it restricts candidates during
                // the vector search rather than after it.
                filterQuery = parser.parse(filterQueryString, null);

                log.debug("Applied filter query: {}", filterQueryString);
            }

            // The query text is embedded with the same model as the documents, so its vector has
            // the same dimension.
            final var userQueryEmbedding = this.embeddingModel.embed(request.getQuery());
            final var vectorQuery =
                new KnnFloatVectorQuery(EMBEDDING_FIELD, userQueryEmbedding, request.getTopK(),
                    filterQuery);
            // k and the hit count are both topK, so at most topK documents come back.
            final var topDocs = searcher.search(vectorQuery, request.getTopK());

            // Euclidean scores are 1/(1+squared distance), in (0,1]; the test is strict, so at
            // threshold 0.5 a hit at distance 1, scoring exactly 0.5, is dropped.
            return Stream.of(topDocs.scoreDocs)
                .filter(scoreDoc -> scoreDoc.score > request.getSimilarityThreshold())
                .map(scoreDoc -> {
                    try {
                        final var ldoc = searcher.storedFields().document(scoreDoc.doc);
                        final var docBuilder = Document.builder();
                        docBuilder.id(ldoc.getField(ID_FIELD).stringValue());
                        docBuilder.text(ldoc.getField(TEXT_FIELD).stringValue());

                        // Absent when the document had no metadata, in which case the builder
                        // keeps its default metadata.
                        final var metadataField = ldoc.getField(METADATA_JSON_FIELD);
                        if (metadataField != null) {
                            // 从 field 里解析原始的 metadata
                            Map<String, Object> metadata = this.objectMapper.readValue(
                                metadataField.stringValue(), new TypeReference<>() {
                                });
                            docBuilder.metadata(metadata);
                        }
                        docBuilder.score((double) scoreDoc.score);
                        return docBuilder.build();
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                })
                .toList();
        } catch (IOException | QueryNodeException e) {

            // IndexNotFoundException is an IOException, so it lands in this catch and yields an
            // empty result instead of an error.
            if (e instanceof IndexNotFoundException) {
                return List.of();
            }

            throw new RuntimeException(e);
        }
    }

    @NonNull
    @Override
    public <T> Optional<T> getNativeClient() {
        // The cast is unchecked: a caller asking for any T other than IndexWriter gets a
        // ClassCastException where the value is used; once the writer is closed, the parent's
        // result is returned.
        if (indexWriter.isOpen()) {
            return Optional.of((T) indexWriter);
        }
        return super.getNativeClient();
    }

    @Override
    public VectorStoreObservationContext.Builder createObservationContextBuilder(
        String operationName) {
        // Reports Euclidean similarity, matching the KnnFloatVectorField default used in doAdd,
        // and a fixed collection name.
        return VectorStoreObservationContext.builder("lucene", operationName)
            .dimensions(this.embeddingModel.dimensions())
            .collectionName("halo-rag-documents")
            .similarityMetric(VectorStoreSimilarityMetric.EUCLIDEAN.value());
    }

    /**
     * Builder for {@link LuceneVectorStore}.
     */
    public static class LuceneVectorStoreBuilder
        extends AbstractVectorStoreBuilder<LuceneVectorStoreBuilder> {
        private Path path;

        /**
         * Defaults to false, so a store is persistent unless inMemory(true) is called.
         */
        private boolean inMemory;

        public LuceneVectorStoreBuilder(EmbeddingModel embeddingModel) {
            super(embeddingModel);
        }

        public LuceneVectorStoreBuilder path(Path path) {
            this.path = path;
            return this;
        }

        public LuceneVectorStoreBuilder inMemory(boolean inMemory) {
            this.inMemory = inMemory;
            return this;
        }

        public boolean isInMemory() {
            return inMemory;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public VectorStore build() {
            // The path is required only for persistent storage and is ignored when inMemory is
            // set.
            if (!inMemory && path == null) {
                throw new IllegalArgumentException("Path must be set for persistent storage");
            }

            return new LuceneVectorStore(this);
        }
    }

}
