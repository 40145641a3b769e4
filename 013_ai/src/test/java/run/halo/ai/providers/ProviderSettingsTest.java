/*
 * Checks provider name lookup, the readiness rules of the providers and each settings supplier
 * against a fake setting fetcher that holds fixed JSON groups, plus the licence check outside a
 * host.
 */
package run.halo.ai.providers;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import reactor.core.publisher.Mono;
import run.halo.ai.CheckLicense;
import run.halo.ai.supplier.EditorConfigSupplier;
import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.ProviderConfigSupplier;
import run.halo.ai.supplier.RAGConfigSupplier;
import run.halo.ai.supplier.SummaryConfigSupplier;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.ReactiveSettingFetcher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

class ProviderSettingsTest {

	/** The host's setting fetcher over fixed groups of JSON. */
	static ReactiveSettingFetcher fetcher(Map<String, String> groups) {
		// fetch reads the group through get and converts its JSON node to the requested type with
		// the default mapper.
		return new ReactiveSettingFetcher() {
			@Override
			public <T> Mono<T> fetch(String group, Class<T> type) {
				return get(group).map(node -> JsonUtils.DEFAULT_JSON_MAPPER.convertValue(node, type));
			}

			@Override
			public Mono<JsonNode> get(String group) {
				// A group missing from the map gives an empty Mono.
				return Mono.justOrEmpty(groups.get(group)).map(json -> JsonUtils.jsonToObject(json, JsonNode.class));
			}

			@Override
			public Mono<Map<String, JsonNode>> getValues() {
				return Mono.empty();
			}
		};
	}

	@Test
	void providerNamesResolveCaseInsensitivelyAndUnknownOnesAreRefused() {
		// Names match regardless of case, and zhipuai resolves to ZHIPU.
		assertThat(AiProviderType.fromProviderName("OpenAILike")).isEqualTo(AiProviderType.OPENAILIKE);
		assertThat(AiProviderType.fromProviderName("zhipuai")).isEqualTo(AiProviderType.ZHIPU);
		// An unknown name throws IllegalArgumentException instead of yielding null.
		assertThatIllegalArgumentException().isThrownBy(() -> AiProviderType.fromProviderName("nope"));
	}

	@Test
	void suppliersReadTheirGroupsAndProvidersNeedEnabledAndCredentials() {
		var fetcher = fetcher(Map.of(
				"provider", """
						{"openai":{"enabled":true,"token":""},"openailike":{"enabled":true,"token":"t","baseUrl":"http://127.0.0.1:1"},
						 "ollama":{"enabled":false,"baseUrl":"http://127.0.0.1:2"},"inkai":{"enabled":true,"endpoint":"e","region":"r"}}""",
				"editor", """
						{"copilot":{"enabled":true,"model":{"provider":"ollama","model":"m"}}}""",
				"rag", "{\"enabled\":true,\"embeddingModel\":{\"provider\":\"openailike\"}}",
				"summary", "{\"enabled\":true,\"typewriterEffect\":false}"));
		ProviderConfig providers = new ProviderConfigSupplier(fetcher).get().block();
		// Enabled, with a token and a base URL, so it is configured.
		assertThat(AiProviderType.OPENAILIKE.isConfigured(providers)).isTrue();
		// An endpoint and a region are enough; no keys are given.
		assertThat(AiProviderType.INKAI.isConfigured(providers)).isTrue();
		// Enabled, but with an empty token.
		assertThat(AiProviderType.OPENAI.isConfigured(providers)).isFalse();
		// Has a base URL but is disabled.
		assertThat(AiProviderType.OLLAMA.isConfigured(providers)).isFalse();
		// There is no deepseek section at all, and the default section is unconfigured.
		assertThat(AiProviderType.DEEPSEEK.isConfigured(providers)).isFalse();

		var editor = new EditorConfigSupplier(fetcher).get().block();
		assertThat(editor.getCopilot().getModel().getProvider()).isEqualTo("ollama");
		// The write assistant is absent from the editor JSON yet reads as enabled, so enabled is
		// EditorConfig's default.
		assertThat(editor.getWriteAssistant().isEnabled()).isTrue();
		assertThat(new RAGConfigSupplier(fetcher).get().block().getEmbeddingModel().getProvider()).isEqualTo("openailike");
		assertThat(new SummaryConfigSupplier(fetcher).get().block().isTypewriterEffect()).isFalse();
	}

	@Test
	void licenceCheckRefusesWithoutALicenceManager() {
		// Without a licence manager present, the check answers false.
		assertThat(CheckLicense.hasLicensed()).isFalse();
	}

}
