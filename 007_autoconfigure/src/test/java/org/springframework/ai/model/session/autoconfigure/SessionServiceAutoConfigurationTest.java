/*
 * Verifies three things about the session auto-configuration. It builds a SessionService only when
 * a repository bean is present, and it passes the time-to-live and system-message properties
 * through to that service. It also applies SessionServiceDecorator beans in their Ordered order,
 * not their registration order. Decorators record their names in a static list, which the
 * decorator test clears first.
 */
package org.springframework.ai.model.session.autoconfigure;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.session.CreateSessionRequest;
import org.springframework.ai.session.InMemorySessionRepository;
import org.springframework.ai.session.SessionEvent;
import org.springframework.ai.session.SessionService;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

class SessionServiceAutoConfigurationTest {

	final ApplicationContextRunner runner = new ApplicationContextRunner()
		.withConfiguration(AutoConfigurations.of(SessionServiceAutoConfiguration.class));

	@Test
	void serviceIsBuiltFromTheRepositoryAndProperties() {
		this.runner.withBean(InMemorySessionRepository.class)
			.withPropertyValues("spring.ai.session.time-to-live=10m", "spring.ai.session.allow-system-messages=false")
			.run(context -> {
				SessionService service = context.getBean(SessionService.class);
				// The request gives no lifetime, so the 10m property decides it, and expiresAt
				// minus createdAt is exactly ten minutes.
				var session = service.findOrCreate(new CreateSessionRequest("s", null, Map.of(), null));
				assertThat(Duration.between(session.createdAt(), session.expiresAt())).isEqualTo(Duration.ofMinutes(10));
				// With allow-system-messages=false the service rejects a SystemMessage append with
				// IllegalArgumentException.
				assertThatIllegalArgumentException().isThrownBy(() -> service
					.appendEvent(SessionEvent.builder().sessionId("s").message(new SystemMessage("x")).build()));
			});
		// Without a repository bean no SessionService bean is created.
		this.runner.run(context -> assertThat(context).doesNotHaveBean(SessionService.class));
	}

	/**
	 * Static so that decorators created by the context can record into it. It is shared across
	 * runs, hence the clear before use.
	 */
	static final List<String> applied = new ArrayList<>();

	@Test
	void decoratorsWrapTheServiceInOrder() {
		applied.clear();
		// Beans are registered second then first, so the expected order can only come from
		// getOrder.
		this.runner.withBean(InMemorySessionRepository.class)
			.withBean("second", SessionServiceDecorator.class, () -> new Decorator("second"))
			.withBean("first", SessionServiceDecorator.class, () -> new Decorator("first"))
			.run(context -> {
				assertThat(context).hasSingleBean(SessionService.class);
				// first has order 1 and second order 2, so first is applied before second.
				assertThat(applied).containsExactly("first", "second");
			});
	}

	static class Decorator implements SessionServiceDecorator, org.springframework.core.Ordered {

		final String name;

		Decorator(String name) {
			this.name = name;
		}

		@Override
		public SessionService decorate(SessionService sessionService) {
			applied.add(this.name);
			// Returns the service unchanged, which is why the context still holds exactly one
			// SessionService.
			return sessionService;
		}

		@Override
		public int getOrder() {
			return this.name.equals("first") ? 1 : 2;
		}

	}

}
