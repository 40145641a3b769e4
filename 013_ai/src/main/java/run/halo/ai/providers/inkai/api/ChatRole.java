/*
 * Two chat speaker roles, each exposing its own name as its string value.
 */
package run.halo.ai.providers.inkai.api;

import lombok.Getter;

@Getter
public enum ChatRole {
    ASSISTANT("ASSISTANT"),
    HUMAN("HUMAN");

    private final String value;

    ChatRole(String value) {
        this.value = value;
    }
}
