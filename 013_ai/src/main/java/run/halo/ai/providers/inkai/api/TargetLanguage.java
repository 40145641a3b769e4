/*
 * Five target languages, each holding a string code equal to its constant name.
 */
package run.halo.ai.providers.inkai.api;

import lombok.Getter;

@Getter
public enum TargetLanguage {
    ZH_CN("ZH_CN"),
    EN_US("EN_US"),
    FR("FR"),
    JA("JA"),
    KO("KO");

    private final String language;

    TargetLanguage(String language) {
        this.language = language;
    }
}
