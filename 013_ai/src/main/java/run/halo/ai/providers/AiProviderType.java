/*
 * Lists the supported AI providers, each with the lower-case name used to select it. Names resolve
 * to constants case-insensitively. Each constant also reads its own section of ProviderConfig to
 * tell whether it is configured. The from method resolves a selected model config through the same
 * name lookup.
 */
package run.halo.ai.providers;

import lombok.Getter;

import run.halo.ai.supplier.ProviderConfig;
import run.halo.ai.supplier.SelectorModelConfig;

@Getter
public enum AiProviderType {
    OPENAI("openai"),
    ERNIE("ernie"),
    INKAI("inkai"),
    DEEPSEEK("deepseek"),
    ZHIPU("zhipuai"),
    AIHUBMIX("aihubmix"),
    DOUBAO("doubao"),
    OLLAMA("ollama"),
    OPENAILIKE("openailike"),
    SILICONFLOW("siliconflow");

    /**
     * Need not equal the constant name: ZHIPU is selected by "zhipuai".
     */
    private final String providerName;

    AiProviderType(String providerName) {
        this.providerName = providerName;
    }

    /**
     * A null name matches nothing, since equalsIgnoreCase(null) is false, and so also ends in the
     * exception.
     */
    static AiProviderType fromProviderName(String providerName) {
        for (AiProviderType type : AiProviderType.values()) {
            if (type.getProviderName().equalsIgnoreCase(providerName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("不支持的 AI 提供商类型: " + providerName);
    }

    /**
     * Whether this provider's section of the settings is configured.
     */
    public boolean isConfigured(ProviderConfig config) {
        // The switch covers every constant, so a new constant fails to compile until a case is
        // added here.
        ProviderConfig.Provider provider = switch (this) {
            case OPENAI -> config.getOpenAI();
            case ERNIE -> config.getErnie();
            case INKAI -> config.getInkAI();
            case DEEPSEEK -> config.getDeepseek();
            case ZHIPU -> config.getZhiPuAI();
            case AIHUBMIX -> config.getAiHubMix();
            case DOUBAO -> config.getDoubao();
            case OLLAMA -> config.getOllama();
            case OPENAILIKE -> config.getOpenAILike();
            case SILICONFLOW -> config.getSiliconFlow();
        };
        // A missing section counts as not configured instead of failing.
        return provider != null && provider.isConfigured();
    }

    public static AiProviderType from(SelectorModelConfig modelConfig) {
        // An unknown provider in the selection throws IllegalArgumentException.
        return fromProviderName(modelConfig.getProvider());
    }
}
