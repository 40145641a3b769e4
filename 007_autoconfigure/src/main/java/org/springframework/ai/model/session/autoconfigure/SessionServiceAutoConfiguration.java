package org.springframework.ai.model.session.autoconfigure;

import org.springframework.ai.session.DefaultSessionService;
import org.springframework.ai.session.SessionRepository;
import org.springframework.ai.session.SessionService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnSingleCandidate;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Auto-configuration for the Spring AI Session API.
 * <p>
 * Registers a {@link SessionService} bean when {@link SessionService} is on the
 * classpath, a single {@link SessionRepository} bean is available and no other
 * {@link SessionService} bean has been defined. The default implementation is
 * {@link DefaultSessionService}.
 * <p>
 * Any {@link SessionServiceDecorator} beans present in the context are applied to the
 * session service in {@link org.springframework.core.Ordered} order, allowing cross-cutting
 * concerns to wrap the service without modifying how it is constructed.
 */
@AutoConfiguration(afterName = "org.springframework.ai.model.session.jdbc.autoconfigure.JdbcSessionRepositoryAutoConfiguration")
@ConditionalOnClass(SessionService.class)
@ConditionalOnSingleCandidate(SessionRepository.class)
@ConditionalOnMissingBean(SessionService.class)
@EnableConfigurationProperties(SessionServiceProperties.class)
public class SessionServiceAutoConfiguration {

	@Bean
	SessionService sessionService(SessionRepository sessionRepository, SessionServiceProperties properties,
			ObjectProvider<SessionServiceDecorator> decorators) {
		// The repository is unambiguous here because the class-level single-candidate condition
		// must hold.
		SessionService service = DefaultSessionService.builder()
			.sessionRepository(sessionRepository)
			.defaultTimeToLive(properties.getTimeToLive())
			.allowSystemMessages(properties.isAllowSystemMessages())
			.build();

		// Each decorator wraps the result of the previous one, so with orders 1 and 2 the bean is
		// B(A(default)) and the highest order ends up outermost. With no decorators, the
		// undecorated default service is returned.
		for (SessionServiceDecorator decorator : decorators.orderedStream().toList()) {
			// Under the package's null-marked contract a decorator returns a non-null service.
			// Returning its argument unchanged is a no-op.
			service = decorator.decorate(service);
		}

		return service;
	}

}
