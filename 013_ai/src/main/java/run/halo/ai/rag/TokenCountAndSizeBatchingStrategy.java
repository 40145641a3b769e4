/*
 * Adds a size limit to the parent's token-count batching. Parent batches of at most maxBatchSize
 * documents are kept whole; larger ones are cut into consecutive slices of that size.
 */
package run.halo.ai.rag;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ai.document.Document;
import org.springframework.ai.embedding.TokenCountBatchingStrategy;

class TokenCountAndSizeBatchingStrategy extends TokenCountBatchingStrategy {

    public static final int DEFAULT_MAX_BATCH_SIZE = 36;

    private final int maxBatchSize;

    public TokenCountAndSizeBatchingStrategy() {
        this(DEFAULT_MAX_BATCH_SIZE);
    }

    public TokenCountAndSizeBatchingStrategy(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    /**
     * With maxBatchSize 36, a parent batch of 80 documents becomes slices [0,36), [36,72) and
     * [72,80), each a subList view of that batch.
     */
    @Override
    public List<List<Document>> batch(List<Document> documents) {
        var batches = new ArrayList<List<Document>>();
        super.batch(documents).forEach(batch -> {
            int batchSize = batch.size();
            if (batchSize <= maxBatchSize) {
                batches.add(batch);
                return;
            }
            for (int i = 0; i < batchSize; i += maxBatchSize) {
                batches.add(batch.subList(i, Math.min(i + maxBatchSize, batchSize)));
            }
        });
        return batches;
    }
}
