package run.halo.ai.rag;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.codecs.FilterCodec;
import org.apache.lucene.codecs.KnnVectorsFormat;
import org.apache.lucene.codecs.lucene99.Lucene99HnswVectorsFormat;
import org.apache.lucene.codecs.perfield.PerFieldKnnVectorsFormat;

/**
 * The default codec with vector fields of up to {@value #MAX_DIMENSIONS} dimensions, since
 * embedding models often exceed Lucene's default limit of 1024. It keeps the delegate's name, so
 * indexes it writes are read by the default codec.
 */
public class HaloLuceneCodec extends FilterCodec {

    static final int MAX_DIMENSIONS = 4096;

    private final KnnVectorsFormat knnVectorsFormat = new PerFieldKnnVectorsFormat() {

        private final KnnVectorsFormat hnsw = new Lucene99HnswVectorsFormat();

        @Override
        public KnnVectorsFormat getKnnVectorsFormatForField(String field) {
            return hnsw;
        }

        @Override
        public int getMaxDimensions(String fieldName) {
            return MAX_DIMENSIONS;
        }
    };

    public HaloLuceneCodec(Codec delegate) {
        super(delegate.getName(), delegate);
    }

    @Override
    public KnnVectorsFormat knnVectorsFormat() {
        return knnVectorsFormat;
    }
}
