package org.springframework.ai.systemone.api.exception;

/**
 * Thrown when the API answers with a non-2xx status.
 */
public class SystemOneApiException extends SystemOneException {

	private final int status;

	public SystemOneApiException(int status, String message) {
		super("System One API error " + status + ": " + message);
		this.status = status;
	}

	/** The HTTP status of the response. */
	public int status() {
		return this.status;
	}

}
