package org.springframework.ai.model.session.autoconfigure;

import org.springframework.ai.session.SessionService;

/**
 * Decorates a session service with additional behaviour.
 * Beans implementing this interface are applied in {@link org.springframework.core.Ordered}
 * order when constructing the auto-configured {@link SessionService} bean.
 *
 * @see SessionServiceAutoConfiguration
 */
@FunctionalInterface
public interface SessionServiceDecorator {

	/**
	 * Decorate the given session service.
	 * @param sessionService the service to decorate
	 * @return the decorated session service
	 */
	SessionService decorate(SessionService sessionService);

}
