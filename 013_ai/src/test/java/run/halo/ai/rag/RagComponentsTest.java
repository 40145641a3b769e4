/*
 * Checks the retrieval pieces against a small deterministic embedding model: the Lucene store's
 * add, replace, delete, threshold and filter handling, store registration, filter conversion, HTML
 * chunking by headings and batch sizing.
 */
package run.halo.ai.rag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.ai.document.Document;
import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.embedding.EmbeddingResponse;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.filter.FilterExpressionTextParser;
import org.springframework.core.io.ByteArrayResource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RagComponentsTest {

	/** Embeds a text as its hashed word counts, normalized. */
	static final EmbeddingModel WORDS = new EmbeddingModel() {
		// Gives one embedding per instruction, indexed by its position so the results line up with
		// the inputs.
		@Override
		public EmbeddingResponse call(EmbeddingRequest request) {
			List<Embedding> embeddings = new ArrayList<>();
			for (int i = 0; i < request.getInstructions().size(); i++) {
				embeddings.add(new Embedding(vector(request.getInstructions().get(i)), i));
			}
			return new EmbeddingResponse(embeddings);
		}

		@Override
		public float[] embed(Document document) {
			return vector(document.getText());
		}
	};

	/**
	 * Lower-cases the text, splits it on runs of non-word characters and counts each word in one
	 * of 16 buckets picked by floorMod of its hash, which stays within 0..15 even for negative
	 * hashes, then scales the vector to unit length. For tomatoes need water, if the three words
	 * land in different buckets, each holds 1/√3, about 0.577.
	 */
	static float[] vector(String text) {
		float[] v = new float[16];
		for (String word : text.toLowerCase(Locale.ROOT).split("\\W+")) {
			if (!word.isEmpty()) {
				v[Math.floorMod(word.hashCode(), 16)] += 1;
			}
		}
		double norm = Math.sqrt(IntStream.range(0, 16).mapToDouble(i -> v[i] * v[i]).sum());
		for (int i = 0; i < 16; i++) {
			// Text with no words gives a zero vector instead of dividing zero by zero.
			v[i] = norm == 0 ? 0 : (float) (v[i] / norm);
		}
		return v;
	}

	static Document chunk(String docId, String text, String title) {
		return new Document(text, Map.of("id", docId, "title", title));
	}

	static List<String> texts(List<Document> found) {
		return found.stream().map(Document::getText).toList();
	}

	@Test
	void luceneStoreAddsReplacesDeletesAndHonoursTheThreshold() throws Exception {
		VectorStore store = new LuceneVectorStore.LuceneVectorStoreBuilder(WORDS).inMemory(true).build();
		store.add(List.of(chunk("d1", "tomatoes need water", "garden"), chunk("d2", "bees like squash flowers", "bees")));
		assertThat(texts(store.similaritySearch(SearchRequest.builder().query("water tomatoes").topK(1).build())))
			.containsExactly("tomatoes need water");

		// Adding a chunk with the same id d1 replaces its old text, so two chunks remain.
		store.add(List.of(chunk("d1", "tomatoes need sun", "garden")));
		assertThat(texts(store.similaritySearch(SearchRequest.builder().query("tomatoes").topK(5).build())))
			.containsExactlyInAnyOrder("tomatoes need sun", "bees like squash flowers");
		// No stored chunk is within 0.99 of the query, so the threshold drops every result.
		assertThat(store.similaritySearch(SearchRequest.builder().query("tomatoes").topK(5).similarityThreshold(0.99).build()))
			.isEmpty();
		// Filtering on the title metadata leaves only the bees chunk, even though topK allows
		// five.
		assertThat(texts(store.similaritySearch(SearchRequest.builder().query("tomatoes").topK(5)
			.filterExpression("title == 'bees'").build()))).containsExactly("bees like squash flowers");

		store.delete(new FilterExpressionTextParser().parse("id == 'd2'"));
		var left = store.similaritySearch(SearchRequest.builder().query("tomatoes").topK(5).build());
		assertThat(texts(left)).containsExactly("tomatoes need sun");
		store.delete(List.of(left.get(0).getId()));
		assertThat(store.similaritySearch(SearchRequest.builder().query("tomatoes").topK(5).build())).isEmpty();

		// About 33,300 characters, more than Lucene's 32,766-byte cap on one indexed term, yet the
		// text comes back whole.
		String longText = "tomatoes ".repeat(3_700);
		store.add(List.of(chunk("d3", longText, "long")));
		assertThat(texts(store.similaritySearch(SearchRequest.builder().query("tomatoes").topK(5).build())))
			.containsExactly(longText);

		var manager = new DefaultVectorStoreManager();
		manager.addVectorStore("kb", () -> store);
		// A supplier that throws passes its exception to the caller, and afterwards kb has no
		// store, so the earlier one is not kept.
		assertThatThrownBy(() -> manager.addVectorStore("kb", () -> {
			throw new IllegalStateException("no embedding model");
		})).hasMessage("no embedding model");
		assertThat(manager.getVectorStore("kb")).isEmpty();
	}

	@Test
	void filterExpressionsBecomeLuceneQueries() {
		var converter = new LuceneFilterExpressionConverter();
		var parser = new FilterExpressionTextParser();
		// A conjunction becomes AND, fields gain the metadata. prefix, and >= becomes an
		// open-ended range.
		assertThat(converter.convertExpression(parser.parse("title == 'a' && year >= 2020")))
			.isEqualTo("metadata.title:\"a\" AND metadata.year:[2020 TO *]");
		assertThat(converter.convertExpression(parser.parse("tag != 'x'"))).isEqualTo("NOT metadata.tag:\"x\"");
	}

	@Test
	void htmlIsChunkedByHeadingsWithTheirPath() {
		var reader = new HtmlDocumentReader(new ByteArrayResource(
				("<h1>Garden</h1><p>intro</p><h2>Soil</h2><p>compost</p><script>x()</script>"
						+ "<h4>Deep</h4><p>worms</p><h3>Beds</h3><p>raised</p><h3>Paths</h3><p>gravel</p>").getBytes()),
				Map.of("id", "d"));
		List<Document> chunks = reader.get();
		// There is one chunk per heading, five in all, and the script's code stays out of the Soil
		// chunk.
		assertThat(chunks).hasSize(5);
		assertThat(chunks.get(1).getText()).contains("Soil", "compost").doesNotContain("x()");
		assertThat(chunks.get(1).getMetadata()).containsEntry("header-h1", "Garden").containsEntry("header-h2", "Soil")
			.containsEntry("id", "d");
		// Beds follows the deeper h4 Deep, so the h4 leaves the heading path once an h3 starts.
		assertThat(chunks.get(3).getMetadata()).containsEntry("header-h2", "Soil").containsEntry("header-h3", "Beds")
			.doesNotContainKey("header-h4");
		// A second h3 replaces Beds in the path while the h1 stays.
		assertThat(chunks.get(4).getMetadata()).containsEntry("header-h1", "Garden").containsEntry("header-h3", "Paths");
	}

	@Test
	void batchesAreCutToTheMaximumSize() {
		List<Document> many = IntStream.range(0, 80).mapToObj(i -> new Document("doc " + i)).toList();
		// 80 documents with at most 36 per batch give batches of 36, 36 and the remaining 8.
		assertThat(new TokenCountAndSizeBatchingStrategy(36).batch(many)).extracting(List::size).containsExactly(36, 36, 8);
		assertThat(new TokenCountAndSizeBatchingStrategy().batch(List.of(new Document("x")))).hasSize(1);
	}

}
