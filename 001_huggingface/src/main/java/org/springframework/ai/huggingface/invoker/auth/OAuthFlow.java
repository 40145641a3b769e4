/*
 * Lists the named OAuth grant flows as plain enum constants.
 */
package org.springframework.ai.huggingface.invoker.auth;

public enum OAuthFlow {
	accessCode, implicit, password, application
}
