/*
 * Ties each target language to a display label and resolves a label back to its entry.
 */
package run.halo.ai.providers.inkai.editor;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import run.halo.ai.providers.inkai.api.TargetLanguage;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TranslateMapping {

    ZH_CN(TargetLanguage.ZH_CN, "中文"),
    EN_US(TargetLanguage.EN_US, "英文"),
    JA(TargetLanguage.JA, "日文"),
    FR(TargetLanguage.FR, "法文"),
    KO(TargetLanguage.KO, "韩文");

    private final TargetLanguage targetLanguage;
    private final String language;

    /**
     * Compares labels ignoring case. A null or unmatched label falls back to ZH_CN, so the result
     * is never null.
     */
    public static TranslateMapping mapping(String value) {
        for (TranslateMapping mapping : values()) {
            if (mapping.getLanguage().equalsIgnoreCase(value)) {
                return mapping;
            }
        }
        return ZH_CN;
    }
}
