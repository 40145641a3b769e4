/*
 * Binds the provider settings group, with one nested section per provider, and each section
 * decides through isConfigured whether it has enough to be used. The base section needs only
 * enabled. Token sections also need a non-blank token, and some sections add a non-blank base URL,
 * or an endpoint and region. Every section starts as a fresh instance, so a section absent from
 * the settings is non-null and, with enabled false, unconfigured.
 */
package run.halo.ai.supplier;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

/**
 * The "provider" settings group: one section per AI provider. A provider is configured when it is
 * enabled and has what its API needs.
 */
@Data
public class ProviderConfig {

    /**
     * The JSON keys are lower-case names that differ from the field names, so the property names
     * are given explicitly.
     */
    @JsonProperty("openai")
    private OpenAi openAI = new OpenAi();

    @JsonProperty("openailike")
    private OpenAILike openAILike = new OpenAILike();

    @JsonProperty("siliconflow")
    private SiliconFlow siliconFlow = new SiliconFlow();

    @JsonProperty("zhipuai")
    private ZhiPu zhiPuAI = new ZhiPu();

    /**
     * These sections are read under their field names.
     */
    private DeepSeek deepseek = new DeepSeek();

    private DouBao doubao = new DouBao();

    private Ernie ernie = new Ernie();

    private Ollama ollama = new Ollama();

    @JsonProperty("aihubmix")
    private AiHubMix aiHubMix = new AiHubMix();

    @JsonProperty("inkai")
    private InkAI inkAI = new InkAI();

    @Data
    public abstract static class Provider {

        private boolean enabled;

        public boolean isConfigured() {
            return enabled;
        }
    }

    /**
     * A provider reached with an API token.
     */
    @Data
    @EqualsAndHashCode(callSuper = true)
    public abstract static class TokenProvider extends Provider {

        private String token;

        /**
         * Blank means empty or whitespace only, so an enabled section with token "" is still
         * unconfigured.
         */
        @Override
        public boolean isConfigured() {
            return super.isConfigured() && StringUtils.isNotBlank(token);
        }
    }

    public static class OpenAi extends TokenProvider {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class OpenAILike extends TokenProvider {

        private String baseUrl;

        @Override
        public boolean isConfigured() {
            return super.isConfigured() && StringUtils.isNotBlank(baseUrl);
        }
    }

    public static class SiliconFlow extends TokenProvider {
    }

    public static class ZhiPu extends TokenProvider {
    }

    public static class DeepSeek extends TokenProvider {
    }

    public static class DouBao extends TokenProvider {
    }

    public static class Ernie extends TokenProvider {
    }

    public static class AiHubMix extends TokenProvider {
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class Ollama extends Provider {

        private String baseUrl;

        /**
         * Ollama takes no token; it is configured when enabled and given a non-blank base URL.
         */
        @Override
        public boolean isConfigured() {
            return super.isConfigured() && StringUtils.isNotBlank(baseUrl);
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class InkAI extends Provider {

        private String endpoint;

        private String region;

        private String accessKey;

        private String secretKey;

        private String sessionToken;

        /**
         * The access key, secret key and session token play no part here; being enabled with a
         * non-blank endpoint and region is enough.
         */
        @Override
        public boolean isConfigured() {
            return super.isConfigured() && StringUtils.isNoneBlank(endpoint, region);
        }
    }
}
