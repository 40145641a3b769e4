/*
 * Keeps chat history in a session store around each model call. `before` makes sure the session
 * exists and loads its events through the configured and per-call event filters. It rebuilds the
 * prompt from that history and the request's instructions, and stores the newest user or
 * tool-response message. `after` stores each reply the model returns. Both steps write the new
 * event ids into the advisor context. In streaming mode, `before` runs once on the advisor
 * scheduler, and `after` runs once on the response assembled from the streamed chunks. Captured
 * context is restored around both steps.
 */
package org.springframework.ai.session.advisor;

import io.micrometer.context.ContextSnapshot;
import io.micrometer.context.ContextSnapshotFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClientMessageAggregator;
import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.AdvisorChain;
import org.springframework.ai.chat.client.advisor.api.BaseAdvisor;
import org.springframework.ai.chat.client.advisor.api.MemoryAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisorChain;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.session.EventFilter;
import org.springframework.ai.session.MessageFilter;
import org.springframework.ai.session.SessionEvent;
import org.springframework.ai.session.SessionService;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Loads a compiled session history before model calls and persists model output after
 * model calls.
 */
public final class SessionMemoryAdvisor implements BaseAdvisor, MemoryAdvisor {

	private static final Logger logger = LoggerFactory.getLogger(SessionMemoryAdvisor.class);

	/**
	 * Used in adviseStream to capture the subscriber's Reactor context, so its thread-local values
	 * can be restored on the scheduler threads that run before and after.
	 */
	private static final ContextSnapshotFactory CONTEXT_SNAPSHOTS = ContextSnapshotFactory.builder().build();

	/**
	 * Default advisor order.
	 */
	public static final int DEFAULT_ORDER = Integer.MIN_VALUE + 1000;

	/**
	 * Context key used to select the current session id.
	 */
	public static final String SESSION_ID_CONTEXT_KEY = "chat_memory_conversation_id";

	/**
	 * Context key for session metadata.
	 */
	public static final String SESSION_METADATA_CONTEXT_KEY = "chat_memory_session_metadata";

	/**
	 * Optional per-call event filter override.
	 */
	public static final String EVENT_FILTER_CONTEXT_KEY = "chat_memory_event_filter";

	/**
	 * Context key used to expose the request event id written by this advisor.
	 */
	public static final String REQUEST_EVENT_ID_CONTEXT_KEY = "chat_memory_request_event_id";

	/**
	 * Context key used to expose response event ids written by this advisor.
	 */
	public static final String RESPONSE_EVENT_IDS_CONTEXT_KEY = "chat_memory_response_event_ids";

	private final SessionService sessionService;

	private final int order;

	private final Scheduler scheduler;

	private final EventFilter eventFilter;

	private final MessageFilter messageFilter;

	/**
	 * Takes every value from the builder. The builder's setters reject nulls and its fields start
	 * with defaults, so none of these fields is null.
	 */
	private SessionMemoryAdvisor(Builder builder) {
		this.sessionService = builder.sessionService;
		this.order = builder.order;
		this.scheduler = builder.scheduler;
		this.eventFilter = builder.eventFilter;
		this.messageFilter = builder.messageFilter;
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	@Override
	public Scheduler getScheduler() {
		return this.scheduler;
	}

	@Override
	public ChatClientRequest before(ChatClientRequest request, AdvisorChain advisorChain) {
		// findOrCreate runs before any read, so the first turn of a new session reads from a
		// session that already exists.
		String sessionId = SessionContexts.sessionId(request.context());
		this.sessionService.findOrCreate(SessionContexts.createRequest(sessionId, request.context()));
		// The per-call filter is first merged into the configured one, and that result is then
		// merged with EventFilter.active().
		EventFilter eventFilter = resolveEventFilter(request.context()).merge(EventFilter.active());
		List<SessionEvent> events = this.sessionService.getEvents(sessionId, eventFilter);
		SessionEvent systemPrompt = PromptHistory.latestStoredSystemPrompt(events);
		// If the filter could have returned system events, finding none means none is stored. The
		// extra query runs only when the filter might have hidden one: a window other than All, or
		// message types that leave out SYSTEM.
		if (systemPrompt == null && !canReturnSystemPrompt(eventFilter)) {
			systemPrompt = latestStoredSystemPrompt(sessionId);
		}
		List<Message> prompt = PromptHistory.of(events, systemPrompt != null ? systemPrompt.getMessage() : null)
			.prompt(request.prompt().getInstructions(), sessionId);

		// This message is appended during before, so it is stored before the rest of the chain or
		// the model is called.
		Message userMessage = PromptHistory.lastUserOrToolResponse(request.prompt().getInstructions());
		String requestEventId = null;
		if (userMessage != null && shouldPersist(userMessage, sessionId)) {
			requestEventId = UUID.randomUUID().toString();
			this.sessionService.appendEvent(SessionEvent.builder()
				.id(requestEventId)
				.sessionId(sessionId)
				.message(userMessage)
				.build());
		}

		// Only the prompt messages are replaced, with the compiled history. The context and other
		// request settings carry over through mutate.
		ChatClientRequest.Builder forwarded = request.mutate()
			.prompt(request.prompt().mutate().messages(prompt).build());
		// The key is set only when an event was actually written, so code further down can tell
		// that nothing was persisted from the missing key.
		if (requestEventId != null) {
			forwarded.context(REQUEST_EVENT_ID_CONTEXT_KEY, requestEventId);
		}
		return forwarded.build();
	}

	@Override
	public ChatClientResponse after(ChatClientResponse response, AdvisorChain advisorChain) {
		String sessionId = SessionContexts.sessionId(response.context());
		List<String> responseEventIds = new ArrayList<>();
		// With no chat response, nothing is written, but an empty id list is still put into the
		// context below.
		if (response.chatResponse() != null) {
			response.chatResponse()
				.getResults()
				.stream()
				.map(Generation::getOutput)
				.forEach(reply -> {
					// Each generation is filtered on its own. A skipped reply gets no event and no
					// id, so the id list can be shorter than the number of results.
					if (!shouldPersist(reply, sessionId)) {
						return;
					}
					String eventId = UUID.randomUUID().toString();
					this.sessionService.appendEvent(
							SessionEvent.builder().id(eventId).sessionId(sessionId).message(reply).build());
					responseEventIds.add(eventId);
				});
		}

		// The key is always set, and its value is an immutable snapshot of the ids written in this
		// call.
		return response.mutate()
			.context(RESPONSE_EVENT_IDS_CONTEXT_KEY, List.copyOf(responseEventIds))
			.build();
	}

	/**
	 * Example: window All with messageTypes {USER} returns false because SYSTEM is missing, so
	 * before runs the fallback lookup. Window All with null or empty types returns true.
	 */
	private static boolean canReturnSystemPrompt(EventFilter filter) {
		Set<MessageType> messageTypes = filter.messageTypes();
		return filter.window() instanceof EventFilter.Window.All
				&& (messageTypes == null || messageTypes.isEmpty() || messageTypes.contains(MessageType.SYSTEM));
	}

	private @Nullable SessionEvent latestStoredSystemPrompt(String sessionId) {
		// Asks for at most one event: the newest non-synthetic SYSTEM event in the active view.
		// The result is either empty or a single element.
		List<SessionEvent> events = this.sessionService.getEvents(sessionId, EventFilter.builder()
			.messageTypes(Set.of(MessageType.SYSTEM))
			.excludeSynthetic(true)
			.activeView(true)
			.lastN(1)
			.build());
		return events.isEmpty() ? null : events.get(0);
	}

	@Override
	public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
		// deferContextual gives access to the subscriber's context at subscription time, so the
		// snapshot reflects each subscriber rather than one shared state.
		return Flux.deferContextual(contextView -> {
			ContextSnapshot context = CONTEXT_SNAPSHOTS.captureAll(contextView);
			// publishOn moves the blocking session I/O in before onto the scheduler. The second
			// publishOn does the same for after, which runs off the model's streaming thread.
			return Mono.just(request)
				.publishOn(this.scheduler)
				.map(r -> withContext(context, () -> before(r, chain)))
				.flatMapMany(chain::nextStream)
				.publishOn(this.scheduler)
				.transform(flux -> new ChatClientMessageAggregator()
					.aggregateChatClientResponse(flux, r -> withContext(context, () -> after(r, chain))));
		});
	}

	private static <T> T withContext(ContextSnapshot context, Supplier<T> action) {
		// Closing the scope puts back the thread's earlier thread-local values, even when the
		// action throws.
		try (ContextSnapshot.Scope ignored = context.setThreadLocals()) {
			return action.get();
		}
	}

	/**
	 * Three cases: no value uses the builder's filter; an EventFilter is merged into it; any other
	 * type, for example a String, raises IllegalArgumentException naming its class.
	 */
	private EventFilter resolveEventFilter(Map<String, @Nullable Object> context) {
		Object requestFilterValue = context.get(EVENT_FILTER_CONTEXT_KEY);
		if (requestFilterValue == null) {
			return this.eventFilter;
		}
		if (requestFilterValue instanceof EventFilter requestEventFilter) {
			return this.eventFilter.merge(requestEventFilter);
		}
		throw new IllegalArgumentException("Advisor context value for '" + EVENT_FILTER_CONTEXT_KEY
				+ "' must be an EventFilter but was " + requestFilterValue.getClass().getName());
	}

	/**
	 * Returns whether {@code message} should be persisted, applying the invocation-level pass-through for messages
	 * that form a tool call/response pair.
	 */
	private boolean shouldPersist(Message message, String sessionId) {
		// This check comes before the configured filter, so even a filter that rejects every
		// message still stores tool responses and assistant messages that carry tool calls.
		if (message instanceof ToolResponseMessage
				|| (message instanceof AssistantMessage assistant && assistant.hasToolCalls())) {
			return true;
		}
		// Messages that reach this point are stored only if the configured filter accepts them.
		// Rejections are logged at debug level with the message type and session id.
		if (!this.messageFilter.shouldPersist(message)) {
			logger.debug("Skipping [{}] message for session [{}] — rejected by the configured MessageFilter",
					message.getMessageType(), sessionId);
			return false;
		}
		return true;
	}

	/**
	 * Creates a builder for a memory advisor.
	 * @param sessionService session service
	 * @return a memory advisor builder
	 */
	public static Builder builder(SessionService sessionService) {
		return new Builder(sessionService);
	}

	/**
	 * Builder for {@link SessionMemoryAdvisor}.
	 */
	public static final class Builder {

		private final SessionService sessionService;

		private int order = DEFAULT_ORDER;

		/**
		 * This default matches the one SessionAdvisors falls back to. That builder always passes
		 * its chosen scheduler here explicitly.
		 */
		private Scheduler scheduler = BaseAdvisor.DEFAULT_SCHEDULER;

		private EventFilter eventFilter = EventFilter.all();

		/**
		 * Unless replaced, empty messages are not stored, apart from the tool-related ones that
		 * shouldPersist always lets through.
		 */
		private MessageFilter messageFilter = MessageFilter.skipEmptyMessages();

		private Builder(SessionService sessionService) {
			Assert.notNull(sessionService, "sessionService must not be null");
			this.sessionService = sessionService;
		}

		/**
		 * Sets the advisor order.
		 * @param order advisor order
		 * @return this builder
		 */
		public Builder order(int order) {
			this.order = order;
			return this;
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
		 * Sets the default event filter for model context.
		 * @param eventFilter default event filter
		 * @return this builder
		 */
		public Builder eventFilter(EventFilter eventFilter) {
			Assert.notNull(eventFilter, "eventFilter must not be null");
			this.eventFilter = eventFilter;
			return this;
		}

		/**
		 * Sets the persistence policy for chat history messages. Defaults to
		 * {@link MessageFilter#skipEmptyMessages()}. Tool response messages and
		 * assistant messages with tool calls are always persisted.
		 * @param messageFilter persistence policy
		 * @return this builder
		 */
		public Builder messageFilter(MessageFilter messageFilter) {
			Assert.notNull(messageFilter, "messageFilter must not be null");
			this.messageFilter = messageFilter;
			return this;
		}

		/**
		 * Builds the memory advisor.
		 * @return session memory advisor
		 */
		public SessionMemoryAdvisor build() {
			// Each call returns a new advisor holding the builder's current values. Later setter
			// calls do not change advisors already built.
			return new SessionMemoryAdvisor(this);
		}

	}

}
