/*
 * Turns one HaloDocument into vector-store documents and decides which HaloDocuments belong in a
 * repository. convert parses the HTML content with HtmlDocumentReader, which cuts it into
 * heading-based chunks that each carry the document's metadata, and then splits those chunks
 * further by token count. matchesFilters first requires a document to be published, exposed and
 * not recycled, then accepts it when at least one repository filter fits it.
 */
package run.halo.ai.rag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.ai.document.Document;
import org.springframework.ai.document.DocumentTransformer;
import org.springframework.ai.transformer.splitter.TokenTextSplitter;
import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.util.InMemoryResource;
import org.springframework.util.CollectionUtils;

import run.halo.app.search.HaloDocument;

class HaloDocumentConverter implements Converter<HaloDocument, List<Document>> {

    /**
     * Token splitter built once per converter and applied after heading chunking, so a long
     * section becomes several documents that share its metadata.
     */
    private final DocumentTransformer documentTransformer;

    /**
     * A null chunk size keeps the TokenTextSplitter builder's default.
     */
    public HaloDocumentConverter(@Nullable Integer chunkSize) {
        var splitterBuilder = TokenTextSplitter.builder();
        if (chunkSize != null) {
            splitterBuilder.withChunkSize(chunkSize);
        }
        this.documentTransformer = splitterBuilder.build();
    }

    @Override
    public List<Document> convert(HaloDocument haloDoc) {
        // The content is wrapped in an in-memory resource so HtmlDocumentReader can read it as a
        // stream; the metadata map is merged into every chunk that reader produces.
        String content = haloDoc.getContent();
        var documentReader = new HtmlDocumentReader(new InMemoryResource(content),
            toMetadata(haloDoc));
        List<Document> docs = documentReader.get();
        return documentTransformer.transform(docs);
    }

    /**
     * Builds the metadata copied onto every chunk. Its "id" entry holds the document id that
     * DocumentListener uses to delete all chunks of a document.
     */
    private static Map<String, Object> toMetadata(HaloDocument doc) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("id", doc.getId());
        metadata.put("metadataName", doc.getMetadataName());
        metadata.put("title", doc.getTitle());
        metadata.put("published", doc.isPublished());
        metadata.put("recycled", doc.isRecycled());
        metadata.put("exposed", doc.isExposed());
        metadata.put("ownerName", doc.getOwnerName());
        if (doc.getCreationTimestamp() != null) {
            metadata.put("creationTimestamp", doc.getCreationTimestamp());
        }
        if (doc.getUpdateTimestamp() != null) {
            metadata.put("updateTimestamp", doc.getUpdateTimestamp());
        }
        if (doc.getPermalink() != null) {
            metadata.put("permalink", doc.getPermalink());
        }
        metadata.put("type", doc.getType());
        if (doc.getAnnotations() != null) {
            metadata.put("annotations", doc.getAnnotations());
        }
        if (doc.getTags() != null) {
            metadata.put("tags", doc.getTags());
        }
        if (doc.getCategories() != null) {
            metadata.put("categories", doc.getCategories());
        }
        // The vector store rejects null values, so unset required fields are left out too.
        metadata.values().removeIf(java.util.Objects::isNull);
        return metadata;
    }

    /**
     * Baseline check that every repository applies before its own filters.
     */
    private static boolean defaultFilter(HaloDocument haloDoc) {
        return !haloDoc.isRecycled()
                && haloDoc.isPublished()
                && haloDoc.isExposed();
    }

    /**
     * Filters are combined with OR, and the first filter that fits returns true. Within a filter,
     * the type must equal the document type, and each non-empty categories or tags list needs at
     * least one entry in common with the document; an empty list matches anything. Example: a
     * filter with type post, categories [a, b] and no tags matches a post with categories [b], but
     * not a page with the same categories.
     */
    public static boolean matchesFilters(@NonNull HaloDocument doc,
                                         @Nullable List<Repository.RepositoryFilter> filters) {
        if (!defaultFilter(doc)) {
            return false;
        }
        // A null or empty filter list means every document that passes the baseline belongs to the
        // repository.
        if (CollectionUtils.isEmpty(filters)) {
            return true;
        }
        for (Repository.RepositoryFilter filter : filters) {
            // Objects.equals makes a null filter type match only documents whose type is also
            // null.
            if (!Objects.equals(doc.getType(), filter.getType())) {
                continue;
            }
            if (!CollectionUtils.isEmpty(filter.getCategories())) {
                boolean matched = false;
                for (var category : filter.getCategories()) {
                    // A document with null categories fails any non-empty category list; tags are
                    // handled the same way below.
                    if (doc.getCategories() != null && doc.getCategories().contains(category)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
            }
            if (!CollectionUtils.isEmpty(filter.getTags())) {
                boolean matched = false;
                for (var tag : filter.getTags()) {
                    if (doc.getTags() != null && doc.getTags().contains(tag)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }
            }
            return true;
        }
        // Reached when no filter fits, including when every filter names a different type.
        return false;
    }
}
