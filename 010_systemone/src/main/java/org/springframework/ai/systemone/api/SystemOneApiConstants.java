package org.springframework.ai.systemone.api;

import java.time.Duration;

/**
 * Defaults for the JEV Systems API.
 */
public final class SystemOneApiConstants {

    /**
     * This class only holds constants and cannot be instantiated. DEFAULT_MODEL follows
     * SystemOneModel.LATEST, so changing that entry changes the default.
     */
    private SystemOneApiConstants() {
    }

    /**
     * Default JEV Systems API endpoint.
     */
    public static final String DEFAULT_BASE_URL = "https://api.typesafe.ai";

    /**
     * Default model when none is specified.
     */
    public static final String DEFAULT_MODEL = SystemOneModel.LATEST.id();

    /**
     * Default timeout.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

}
