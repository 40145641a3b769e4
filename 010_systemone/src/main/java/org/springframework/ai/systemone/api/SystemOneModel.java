package org.springframework.ai.systemone.api;

/**
 * JEV model identifiers.
 */
public enum SystemOneModel {
    /**
     * The latest JEV model.
     */
    LATEST("jev-latest"),

    /**
     * A preview JEV model.
     */
    PREVIEW("jev-preview");

    /**
     * This is the wire identifier sent to the API. Renaming an enum constant leaves it unchanged.
     */
    private final String id;

    SystemOneModel(String id) {
        this.id = id;
    }

    /**
     * The model identifier sent in the request.
     */
    public String id() {
        return id;
    }
}
