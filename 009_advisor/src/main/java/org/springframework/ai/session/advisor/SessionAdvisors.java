package org.springframework.ai.session.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.client.advisor.api.BaseAdvisor;
import org.springframework.ai.session.SessionService;
import org.springframework.ai.session.compaction.CompactionStrategy;
import org.springframework.ai.session.compaction.CompactionTrigger;
import org.springframework.util.Assert;

import reactor.core.scheduler.Scheduler;

/**
 * Creates the default runtime advisors for {@link SessionService}.
 */
public final class SessionAdvisors {

	/**
	 * Not instantiable; only the static factories below are used.
	 */
	private SessionAdvisors() {
	}

	/**
	 * Creates a builder for default session advisors.
	 * @param sessionService session service
	 * @return a session advisor builder
	 */
	public static Builder builder(SessionService sessionService) {
		return new Builder(sessionService);
	}

	/**
	 * Selects the session used by the default advisors.
	 * @param sessionId the session identifier
	 * @return an advisor customizer that sets the session id parameter
	 */
	public static Consumer<ChatClient.AdvisorSpec> session(String sessionId) {
		// Rejects null, empty and whitespace-only ids when the customizer is created, not later
		// when it is applied to a request.
		Assert.hasText(sessionId, "sessionId must not be empty");
		// The id goes under the memory advisor's context key, which is where both default advisors
		// look for the active session.
		return advisors -> advisors.param(SessionMemoryAdvisor.SESSION_ID_CONTEXT_KEY, sessionId);
	}

	/**
	 * Builder for default session advisors.
	 */
	public static final class Builder {

		private final SessionService sessionService;

		private @Nullable Scheduler scheduler;

		private @Nullable CompactionTrigger compactionTrigger;

		private @Nullable CompactionStrategy compactionStrategy;

		private boolean asyncCompaction;

		private boolean sessionIdInToolContext;

		/**
		 * Starts as a no-op so that memory(...) calls can be chained onto it with andThen.
		 */
		private Consumer<SessionMemoryAdvisor.Builder> memory = memory -> {
		};

		private Builder(SessionService sessionService) {
			Assert.notNull(sessionService, "sessionService must not be null");
			this.sessionService = sessionService;
		}

		/**
		 * Sets the scheduler for advisor I/O.
		 * @param scheduler scheduler to use, defaults to
		 * {@link BaseAdvisor#DEFAULT_SCHEDULER}
		 * @return this builder
		 */
		public Builder scheduler(Scheduler scheduler) {
			Assert.notNull(scheduler, "scheduler must not be null");
			this.scheduler = scheduler;
			return this;
		}

		/**
		 * Sets both compaction collaborators together.
		 * @param trigger compaction trigger
		 * @param strategy compaction strategy to apply when triggered
		 * @return this builder
		 */
		public Builder compaction(CompactionTrigger trigger, CompactionStrategy strategy) {
			Assert.notNull(trigger, "trigger must not be null");
			Assert.notNull(strategy, "strategy must not be null");
			this.compactionTrigger = trigger;
			this.compactionStrategy = strategy;
			return this;
		}

		/**
		 * Configures whether the turn advisor compacts asynchronously.
		 * @param asyncCompaction true for asynchronous compaction
		 * @return this builder
		 */
		public Builder asyncCompaction(boolean asyncCompaction) {
			this.asyncCompaction = asyncCompaction;
			return this;
		}

		/**
		 * Configures whether the turn advisor exposes the active session id to tools.
		 * @param sessionIdInToolContext true to expose the active session id to tools
		 * @return this builder
		 */
		public Builder sessionIdInToolContext(boolean sessionIdInToolContext) {
			this.sessionIdInToolContext = sessionIdInToolContext;
			return this;
		}

		/**
		 * Customizes the default {@link SessionMemoryAdvisor}.
		 * @param memory memory advisor customizer
		 * @return this builder
		 */
		public Builder memory(Consumer<SessionMemoryAdvisor.Builder> memory) {
			Assert.notNull(memory, "memory must not be null");
			// Repeated calls add to earlier customizers instead of replacing them. They run in
			// registration order, so a later one can override a setting made by an earlier one.
			this.memory = this.memory.andThen(memory);
			return this;
		}

		/**
		 * Builds the ordered advisor list.
		 * @return the default session advisors
		 */
		public List<Advisor> build() {
			// One scheduler is shared by both advisors. When none was set, the BaseAdvisor default
			// is used.
			Scheduler advisorScheduler = this.scheduler != null ? this.scheduler : BaseAdvisor.DEFAULT_SCHEDULER;
			SessionTurnAdvisor.Builder turn = SessionTurnAdvisor.builder(this.sessionService)
				.scheduler(advisorScheduler)
				.asyncCompaction(this.asyncCompaction)
				.sessionIdInToolContext(this.sessionIdInToolContext);
			// The compaction fields are only ever set together by compaction(...), so they are
			// either both set or both null. When null, the turn builder keeps its own compaction
			// defaults.
			if (this.compactionTrigger != null && this.compactionStrategy != null) {
				turn.compactionTrigger(this.compactionTrigger).compactionStrategy(this.compactionStrategy);
			}

			// The shared scheduler is set before the user customizers run, so a memory customizer
			// can still replace it.
			SessionMemoryAdvisor.Builder memory = SessionMemoryAdvisor.builder(this.sessionService)
				.scheduler(advisorScheduler);
			this.memory.accept(memory);

			List<Advisor> advisors = new ArrayList<>();
			// The turn advisor always comes first and the memory advisor second. The returned list
			// is unmodifiable.
			advisors.add(turn.build());
			advisors.add(memory.build());
			return List.copyOf(advisors);
		}

	}

}
