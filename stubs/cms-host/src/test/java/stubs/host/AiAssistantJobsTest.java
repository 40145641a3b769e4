package stubs.host;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import stubs.LlmServer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/** The AI plug-in's jobs through its endpoints and reconcilers in the host stand-in, on the model stand-in. */
@SpringBootTest(classes = CmsHost.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AiAssistantJobsTest {

	static HttpServer llm;

	@DynamicPropertySource
	static void hostSettings(DynamicPropertyRegistry registry) throws Exception {
		llm = new LlmServer().start(0);
		Path settings = Files.createTempFile("ai-assistant", ".json");
		Files.delete(settings);
		Path initial = Files.createTempFile("ai-assistant-initial", ".json");
		registry.add("host.settings-initial", initial::toString);
		Files.writeString(initial, Files.readString(Path.of("settings/ai-assistant.json"))
			.replace("127.0.0.1:8091", "127.0.0.1:" + llm.getAddress().getPort()));
		registry.add("host.settings-file", settings::toString);
		String plugins = Files.createTempDirectory("plugins").toString();
		registry.add("host.plugins-root", () -> plugins);
	}

	@AfterAll
	static void stopModel() {
		llm.stop(0);
	}

	@Autowired
	WebTestClient http;

	/** The text of an SSE answer: its deltas joined. */
	static String text(String sse) {
		StringBuilder text = new StringBuilder();
		java.util.regex.Matcher delta = java.util.regex.Pattern.compile("\"delta\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(sse);
		while (delta.find()) {
			text.append(delta.group(1));
		}
		return text.toString();
	}

	String events(String path, Object body) {
		return http.mutate().responseTimeout(Duration.ofSeconds(30)).build().post().uri(path)
			.contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange()
			.expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
	}

	WebTestClient.ResponseSpec post(String path, Object body, String... roles) {
		return http.mutate().responseTimeout(Duration.ofSeconds(30)).build().post().uri(path)
			.header("X-Roles", String.join(",", roles))
			.contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
	}

	void putPost(String name, String html, boolean publish) {
		post("/host/posts", Map.of("name", name, "title", "About " + name, "html", html, "publish", publish))
			.expectStatus().isOk();
	}

	@Test
	@Order(1)
	void writingAssistantStreamsEveryKindAndCopilotCompletes() {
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
						Map.of("provider", "ollama", "model", "stub-chat")))).exchange().expectStatus().isNoContent();
		assertThat(text(events("/apis/console.api.ai.halo.run/v1alpha1/editor/chat-completion", Map.of("type",
				"CUSTOM_EDIT", "prompt", "shorter", "messages", List.of(), "metadata", Map.of(), "context",
				Map.of("selectionText", "turnips"))))).contains("turnips");
	}

}
