package org.springframework.ai.model.session.autoconfigure;

import java.time.Duration;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the auto-configured session service.
 */
@ConfigurationProperties(SessionServiceProperties.CONFIG_PREFIX)
public class SessionServiceProperties {

	public static final String CONFIG_PREFIX = "spring.ai.session";

	/** Lifetime of new sessions; unset means sessions never expire. */
	private @Nullable Duration timeToLive;

	/** Whether system messages may be stored in a session's event log. */
	private boolean allowSystemMessages = true;

	public @Nullable Duration getTimeToLive() {
		return this.timeToLive;
	}

	public void setTimeToLive(@Nullable Duration timeToLive) {
		this.timeToLive = timeToLive;
	}

	public boolean isAllowSystemMessages() {
		return this.allowSystemMessages;
	}

	public void setAllowSystemMessages(boolean allowSystemMessages) {
		this.allowSystemMessages = allowSystemMessages;
	}

}
