package stubs.host;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import reactor.core.publisher.Mono;
import run.halo.ai.models.ModelListItem;
import run.halo.ai.models.ProviderModel;
import stubs.LlmServer;

/** The host with the AI plug-in loaded, its settings pointing at a model stand-in started for the test. */
@SpringBootTest(classes = CmsHost.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(HostTestSupport.ProviderModels.class)
abstract class HostTestSupport {

	/** A provider's model list, as its (unreachable) model API would answer. */
	static class ProviderModels {

		@Bean
		ProviderModel stubModels() {
			return new ProviderModel() {
				@Override
				public Mono<List<ModelListItem>> listModels() {
					// The list is fixed and built without any network call, where the provider it
					// imitates would ask its model API. It comes out of name order, gpt-b ahead of
					// gpt-a, and has a third item named embed.
					return Mono.just(List.of(new ModelListItem("gpt-b", "gpt-b", 2), new ModelListItem("gpt-a", "gpt-a", 1),
							new ModelListItem("embed", "embed", 3)));
				}

				@Override
				public String getProviderName() {
					return "stubmodels";
				}
			};
		}

	}

	static final HttpServer llm = new LlmServer().start(0);

	static final Path initialSettings;

	static final Path plugins;

	static {
		try {
			initialSettings = Files.createTempFile("ai-assistant-initial", ".json");
			Files.writeString(initialSettings, Files.readString(Path.of("settings/ai-assistant.json"))
				.replace("127.0.0.1:8091", "127.0.0.1:" + llm.getAddress().getPort()));
			plugins = Files.createTempDirectory("plugins");
		}
		catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The same values for every test class, so they share one host. */
	@DynamicPropertySource
	static void hostSettings(DynamicPropertyRegistry registry) {
		registry.add("host.settings-initial", initialSettings::toString);
		registry.add("host.settings-file", () -> plugins.resolve("ai-assistant.json").toString());
		registry.add("host.plugins-root", plugins::toString);
	}

	/** Puts the given settings groups back as the initial settings have them. */
	void restore(String... groups) throws java.io.IOException {
		var initial = run.halo.app.infra.utils.JsonUtils.DEFAULT_JSON_MAPPER.readTree(initialSettings.toFile());
		for (String group : groups) {
			http.put().uri("/host/settings/" + group).contentType(MediaType.APPLICATION_JSON).bodyValue(initial.get(group))
				.exchange().expectStatus().isNoContent();
		}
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

	String events(String path, Object body, String... roles) {
		return http.mutate().responseTimeout(Duration.ofSeconds(30)).build().post().uri(path)
			.header("X-Roles", String.join(",", roles))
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

}
