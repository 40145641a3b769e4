package stubs.host;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/** The editor jobs through the plug-in's endpoints in the host stand-in, on the model stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiAssistantJobsTest extends HostTestSupport {

	@Test
	@Order(1)
	void writingAssistantStreamsEveryKindAndCopilotCompletes() throws Exception {
		restore("provider", "editor");
		for (String kind : List.of("SUMMARIZE", "TRANSLATE", "CONTINUE_WRITING", "SIMPLIFY_LANGUAGE", "MAKE_SHORTER",
				"MAKE_LONGER", "IMPROVE_WRITING", "FIX_SPELLING_AND_GRAMMAR", "EXPLAIN_THIS", "CHANGE_TONE",
				"CUSTOM_WRITE", "CUSTOM_EDIT")) {
			String sse = events("/apis/console.api.ai.halo.run/v1alpha1/editor/chat-completion",
					Map.of("type", kind, "prompt", "be bold", "metadata", Map.of("tone", "casual", "language", "French"),
							"messages", List.of(), "context", Map.of("selectionText", "lettuce", "beforeContent", "lettuce",
									"afterContent", "after")));
			assertThat(sse).as(kind).contains("\"type\":\"start\"", "\"type\":\"text-end\"", "\"type\":\"finish\"");
			assertThat(text(sse)).as(kind).contains("lettuce");
		}
		assertThat(text(events("/apis/console.api.ai.halo.run/v1alpha1/editor/auto-complete",
				Map.of("context", Map.of("beforeContent", "radishes grow", "afterContent", "fast"))))).contains("radishes grow");
		http.get().uri("/apis/api.editor.ai.halo.run/v1alpha1/editor/status").exchange().expectBody()
			.jsonPath("$.copilot").isEqualTo(true);
	}

	@Test
	@Order(2)
	void aiSettingsComeFromTheModelForAStoredPostAndAMissingPostIsRefused() {
		putPost("beans", "<p>Beans climb poles</p>", false);
		String sse = events("/apis/console.api.ai.halo.run/v1alpha1/editor/ai-settings",
				Map.of("refName", "beans", "refContent", "Beans climb poles quickly"));
		assertThat(text(sse)).contains("\\\"title\\\":\\\"Beans climb poles quickly\\\"", "\\\"slug\\\":\\\"beans-climb-poles\\\"");
		post("/apis/console.api.ai.halo.run/v1alpha1/editor/ai-settings", Map.of("refName", "nope", "refContent", "x"))
			.expectStatus().isBadRequest();
		http.get().uri("/apis/console.api.ai.halo.run/v1alpha1/models/unknown").exchange().expectStatus().isBadRequest();
		http.get().uri("/apis/console.api.ai.halo.run/v1alpha1/models/stubmodels?keyword=GPT").exchange().expectBody()
			.jsonPath("$.total").isEqualTo(2).jsonPath("$.items[0].value").isEqualTo("gpt-a");
		http.get().uri("/apis/console.api.ai.halo.run/v1alpha1/models/stubmodels?fieldSelector=name=embed").exchange()
			.expectBody().jsonPath("$.items[*].value").isEqualTo(List.of("embed"));
	}

	@Test
	@Order(3)
	void reasoningIsSplitAndATurnedOffProviderIsRefusedAfterASettingsChange() {
		http.put().uri("/host/settings/editor").contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of("writeAssistant",
				Map.of("enabled", true, "mainModel", Map.of("provider", "openailike", "model", "stub-think"), "minorModel",
						Map.of("provider", "ollama", "model", "stub-chat")),
				"copilot", Map.of("enabled", false), "aiSettings", Map.of("enabled", true))).exchange().expectStatus().isNoContent();
		String sse = events("/apis/console.api.ai.halo.run/v1alpha1/editor/chat-completion",
				Map.of("type", "EXPLAIN_THIS", "messages", List.of(), "metadata", Map.of(), "context", Map.of("selectionText", "kale")));
		assertThat(sse.indexOf("reasoning-end")).isPositive().isLessThan(sse.indexOf("text-start"));
		assertThat(sse).doesNotContain("think>");
		post("/apis/console.api.ai.halo.run/v1alpha1/editor/auto-complete", Map.of("context", Map.of("beforeContent", "a")))
			.expectStatus().isBadRequest();

		http.put().uri("/host/settings/provider").contentType(MediaType.APPLICATION_JSON)
			.bodyValue(Map.of("openailike", Map.of("enabled", false), "ollama", Map.of("enabled", true, "baseUrl",
					"http://127.0.0.1:" + llm.getAddress().getPort()), "inkai", Map.of("enabled", true, "endpoint",
					"http://127.0.0.1:" + llm.getAddress().getPort(), "region", "local", "accessKey", "k", "secretKey", "s")))
			.exchange().expectStatus().isNoContent();
		await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> post(
				"/apis/console.api.ai.halo.run/v1alpha1/editor/chat-completion", Map.of("type", "EXPLAIN_THIS", "messages",
						List.of(), "metadata", Map.of(), "context", Map.of("selectionText", "kale")))
			.expectStatus().isBadRequest());
		assertThat(text(events("/apis/console.api.ai.halo.run/v1alpha1/editor/chat-completion", Map.of("type", "SUMMARIZE",
				"messages", List.of(), "metadata", Map.of(), "context", Map.of("selectionText", "spinach"))))).contains("spinach");
		http.put().uri("/host/settings/editor").contentType(MediaType.APPLICATION_JSON).bodyValue(Map.of("writeAssistant",
				Map.of("enabled", true, "mainModel", Map.of("provider", "inkai", "model", "ink"), "minorModel",
						Map.of("provider", "ollama", "model", "stub-chat")), "aiSettings", Map.of("enabled", true, "model",
								Map.of("provider", "inkai", "model", "ink")))).exchange().expectStatus().isNoContent();
		sse = events("/apis/console.api.ai.halo.run/v1alpha1/editor/chat-completion", Map.of("type", "EXPLAIN_THIS",
				"messages", List.of(), "metadata", Map.of(), "context", Map.of("selectionText", "quiet harbour lights")));
		assertThat(text(sse)).contains("quiet harbour lights");
		assertThat(sse.indexOf("\"type\":\"text-end\"")).isPositive().isLessThan(sse.indexOf("\"type\":\"finish\""));
		sse = events("/apis/console.api.ai.halo.run/v1alpha1/editor/ai-settings",
				Map.of("refName", "beans", "refContent", "Beans climb poles quickly", "types", List.of("TITLE", "SLUG")));
		assertThat(text(sse)).contains("\\\"title\\\":\\\"Beans climb poles quickly\\\"").doesNotContain("excerpt");
	}

}
