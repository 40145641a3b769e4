package stubs.host;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/** RAG indexing, search and applications, document events, summaries and head tags in the host stand-in. */
class RagAndSummaryJobsTest extends HostTestSupport {

	static final String SEARCH = "/apis/console.api.rag.ai.halo.run/v1alpha1/repository/kb/similarity-search";

	@BeforeEach
	void settings() throws Exception {
		restore("provider", "rag", "summary");
	}

	String status(String name) {
		return http.get().uri("/apis/rag.ai.halo.run/v1alpha1/repositories/" + name).exchange()
			.expectBody(String.class).returnResult().getResponseBody();
	}

	String search(String query) {
		return new String(post(SEARCH, Map.of("query", query, "topK", 1)).expectStatus().isOk().expectBody()
			.returnResult().getResponseBodyContent());
	}

	@Test
	void repositoryIsIndexedSearchedAnsweredFromAndKeptInStepWithDocumentEvents() {
		putPost("garden", "<h1>Garden</h1><p>Water tomatoes every morning.</p><h2>Soil</h2><p>Compost keeps the soil rich.</p>", true);
		post("/apis/rag.ai.halo.run/v1alpha1/repositories", Map.of("apiVersion", "rag.ai.halo.run/v1alpha1", "kind",
				"Repository", "metadata", Map.of("name", "kb"), "spec", Map.of("displayName", "KB", "chunkSize", 200,
						"indexingAt", "2026-01-01T00:00:00Z", "embeddingModel",
						Map.of("provider", "openailike", "model", "stub-embed", "dimensions", 64)))).expectStatus().isOk();
		await().atMost(Duration.ofSeconds(20)).until(() -> status("kb").contains("\"phase\":\"Ready\""));
		assertThat(status("kb")).contains("\"indexedDocs\":1", "\"indexedChunks\":2");

		assertThat(search("compost soil")).contains("Compost keeps the soil rich").doesNotContain("tomatoes");
		assertThat(new String(post(SEARCH, Map.of("query", "compost", "filterExpression", "title == 'nothing'"))
			.expectStatus().isOk().expectBody().returnResult().getResponseBodyContent())).isEqualTo("[]");
		post(SEARCH, Map.of("topK", 1)).expectStatus().isBadRequest();

		putPost("bees", "<p>Bees pollinate squash flowers.</p>", true);
		await().atMost(Duration.ofSeconds(10)).until(() -> search("bees pollinate squash").contains("Bees pollinate"));
		http.delete().uri("/host/posts/bees").exchange().expectStatus().isOk();
		await().atMost(Duration.ofSeconds(10)).until(() -> !search("bees pollinate squash").contains("Bees pollinate"));

		post("/apis/rag.ai.halo.run/v1alpha1/applications", Map.of("apiVersion", "rag.ai.halo.run/v1alpha1", "kind",
				"Application", "metadata", Map.of("name", "helper"), "spec", Map.of("displayName", "Helper", "enabled", true,
						"repositoryName", "kb", "topK", 1, "similarityThreshold", 0.0, "chatModel",
						Map.of("provider", "openailike", "model", "stub-chat"), "accessControl",
						Map.of("allowedRoles", List.of("anonymous"))))).expectStatus().isOk();
		post("/apis/api.rag.ai.halo.run/v1alpha1/applications/helper/search", Map.of("question", "how to keep soil rich"))
			.expectStatus().isOk().expectBody()
			.jsonPath("$.answer").value(answer -> assertThat((String) answer).contains("Compost keeps the soil rich"))
			.jsonPath("$.references[0].text").value(text -> assertThat((String) text).contains("Compost"));
		http.get().uri("/apis/api.rag.ai.halo.run/v1alpha1/applications/helper").exchange().expectStatus().isOk();

		post("/apis/rag.ai.halo.run/v1alpha1/applications", Map.of("apiVersion", "rag.ai.halo.run/v1alpha1", "kind",
				"Application", "metadata", Map.of("name", "members"), "spec", Map.of("displayName", "Members", "enabled",
						true, "stream", true, "repositoryName", "kb", "chatModel",
						Map.of("provider", "openailike", "model", "stub-chat"), "accessControl",
						Map.of("allowedRoles", List.of("member"))))).expectStatus().isOk();
		post("/apis/api.rag.ai.halo.run/v1alpha1/applications/members/search", Map.of("question", "soil"))
			.expectStatus().isForbidden();
		String streamed = events("/apis/api.rag.ai.halo.run/v1alpha1/applications/members/search",
				Map.of("question", "soil"), "member");
		assertThat(streamed).contains("event:content", "event:end", "Compost keeps the soil rich");

		http.delete().uri("/apis/rag.ai.halo.run/v1alpha1/repositories/kb").exchange().expectStatus().isOk();
		await().atMost(Duration.ofSeconds(10))
			.untilAsserted(() -> http.get().uri("/apis/rag.ai.halo.run/v1alpha1/repositories/kb").exchange()
				.expectStatus().isNotFound());
		post(SEARCH, Map.of("query", "compost")).expectStatus().is4xxClientError();
	}

	@Test
	void summaryFollowsThePublishedPostAndHeadTagsFollowTheSettings() {
		String url = "/apis/api.ai.halo.run/v1alpha1/summary?group=content.halo.run&kind=Post&name=herbs";
		putPost("herbs", "<p>Basil loves sun.</p>", true);
		await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> http.get().uri(url).exchange().expectBody()
			.jsonPath("$.content").value(c -> assertThat((String) c).contains("Basil loves sun")));
		putPost("herbs", "<p>Mint spreads fast.</p>", true);
		await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> http.get().uri(url).exchange().expectBody()
			.jsonPath("$.content").value(c -> assertThat((String) c).contains("Mint spreads fast")));
		http.delete().uri("/host/posts/herbs").exchange().expectStatus().isOk();
		await().atMost(Duration.ofSeconds(10))
			.untilAsserted(() -> http.get().uri(url).exchange().expectStatus().isBadRequest());

		assertThat(http.get().uri("/archives/herbs").exchange().expectBody(String.class).returnResult().getResponseBody())
			.contains("ai-summary/index.js", "rag-ui.js", "rewriteSearchWidget('helper'", "renderRagChatBotButton('helper'");
		http.put().uri("/host/settings/summary").contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of("enabled", false))
			.exchange().expectStatus().isNoContent();
		assertThat(http.get().uri("/archives/herbs").exchange().expectBody(String.class).returnResult().getResponseBody())
			.doesNotContain("ai-summary");
	}

}
