package org.springframework.ai.session.advisor;

import io.micrometer.context.ContextSnapshot;
import io.micrometer.context.ContextSnapshotFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.BaseAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisor;
import org.springframework.ai.chat.client.advisor.api.StreamAdvisorChain;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.model.tool.ToolCallLimitExceededException;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.session.EventFilter;
import org.springframework.ai.session.SessionEvent;
import org.springframework.ai.session.SessionService;
import org.springframework.ai.session.compaction.CompactionStrategy;
import org.springframework.ai.session.compaction.CompactionTrigger;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Session persistence for a {@code ChatClient}: resolves the session from the invocation
 * context, answers tool calls that have no recorded result, stores the tool results of
 * turns that end without the model (<i>returnDirect</i> or tool call limit reached), and
 * triggers compaction.
 */
public final class SessionTurnAdvisor implements CallAdvisor, StreamAdvisor {

	/**
	 * Ordered values sort ascending, so this default runs ahead of advisors with larger order
	 * values.
	 */
	public static final int DEFAULT_ORDER = Integer.MIN_VALUE + 200;

	/** The result stored for a tool call that did not run (tool call limit reached). */
	public static final String NOT_RUN_TOOL_RESULT = "The tool call did not run: the tool call limit was reached.";

	/** The result stored for a tool call of the newest message that has no recorded result. */
	public static final String UNANSWERED_TOOL_RESULT = "No result was recorded for this tool call.";

	// Bounded retry of the version-fenced append of synthetic answers.
	private static final int UNANSWERED_WRITE_ATTEMPTS = 3;

	private static final Logger logger = LoggerFactory.getLogger(SessionTurnAdvisor.class);

	/**
	 * One factory for the class; snapshots taken from it capture the registered thread-local and
	 * Reactor context values.
	 */
	private static final ContextSnapshotFactory CONTEXT_SNAPSHOTS = ContextSnapshotFactory.builder().build();

	private final SessionService sessionService;

	private final int order;

	private final Scheduler scheduler;

	private final @Nullable CompactionTrigger compactionTrigger;

	private final @Nullable CompactionStrategy compactionStrategy;

	private final boolean asyncCompaction;

	private final boolean sessionIdInToolContext;

	// Sessions with an asynchronous compaction in flight (at most one per session).
	private final Set<String> compacting = ConcurrentHashMap.newKeySet();

	private SessionTurnAdvisor(Builder builder) {
		this.sessionService = builder.sessionService;
		this.order = builder.order;
		this.scheduler = builder.scheduler;
		this.compactionTrigger = builder.compactionTrigger;
		this.compactionStrategy = builder.compactionStrategy;
		this.asyncCompaction = builder.asyncCompaction;
		this.sessionIdInToolContext = builder.sessionIdInToolContext;
	}

	public static Builder builder(SessionService sessionService) {
		return new Builder(sessionService);
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public int getOrder() {
		return this.order;
	}

	@Override
	public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
		Assert.notNull(request, "request must not be null");
		Assert.notNull(chain, "chain must not be null");
		// The session must exist before its event log is read or appended to below.
		String sessionId = SessionContexts.sessionId(request.context());
		this.sessionService.findOrCreate(SessionContexts.createRequest(sessionId, request.context()));
		// Synthetic answers are written before the chain runs, so the model never sees tool calls
		// left without results.
		answerUnansweredCalls(sessionId, request);
		ChatClientResponse response = chain.nextCall(withSessionIdInToolContext(request, sessionId));
		// This runs only when the chain returns normally; an exception skips result storage and
		// compaction.
		complete(sessionId, response.chatResponse());
		return response;
	}

	@Override
	public Flux<ChatClientResponse> adviseStream(ChatClientRequest request, StreamAdvisorChain chain) {
		Assert.notNull(request, "request must not be null");
		Assert.notNull(chain, "chain must not be null");
		String sessionId = SessionContexts.sessionId(request.context());
		// A response that ends without the model is observed on the way through; the
		// completion work runs on the advisor's scheduler.
		return Flux.deferContextual(contextView -> {
			ContextSnapshot context = CONTEXT_SNAPSHOTS.captureAll(contextView);
			// The captured context is restored only around the session setup and the
			// subscription, and around the completion callback.
			return Mono.just(request).publishOn(this.scheduler).flatMapMany(r -> {
				// Holds the last streamed response that ended without the model; an earlier one is
				// overwritten.
				AtomicReference<@Nullable ChatResponse> unanswered = new AtomicReference<>();
				Flux<ChatClientResponse> rest = chain.nextStream(withSessionIdInToolContext(r, sessionId))
					.doOnNext(response -> {
						if (endsWithoutModel(response.chatResponse())) {
							unanswered.set(response.chatResponse());
						}
					})
					.publishOn(this.scheduler)
					.doOnComplete(context.wrap(() -> complete(sessionId, unanswered.get())));
				// Session setup is deferred until subscription. The thread locals are set only
				// while setup runs and the subscription is made, then the scope closes.
				return Flux.from(subscriber -> {
					try (var scope = context.setThreadLocals()) {
						this.sessionService
							.findOrCreate(SessionContexts.createRequest(sessionId, r.context()));
						answerUnansweredCalls(sessionId, r);
						rest.subscribe(subscriber);
					}
				});
			});
		});
	}

	/**
	 * When no tool context exists, it is created. An existing "chat_memory_conversation_id" entry
	 * is kept, not overwritten.
	 */
	private ChatClientRequest withSessionIdInToolContext(ChatClientRequest request, String sessionId) {
		if (!this.sessionIdInToolContext || !(request.prompt()
			.getOptions() instanceof ToolCallingChatOptions options)) {
			return request;
		}
		Map<String, Object> toolContext = options.getToolContext();
		if (toolContext != null && toolContext.containsKey(SessionMemoryAdvisor.SESSION_ID_CONTEXT_KEY)) {
			return request;
		}
		// The entry goes into a new map built from the existing entries, so the map read from the
		// options is not modified.
		Map<String, Object> withSessionId = toolContext != null ? new HashMap<>(toolContext) : new HashMap<>();
		withSessionId.put(SessionMemoryAdvisor.SESSION_ID_CONTEXT_KEY, sessionId);
		ChatOptions withToolContext = options.mutate().toolContext(withSessionId).build();
		return request.mutate()
			.prompt(request.prompt().mutate().chatOptions(withToolContext).build())
			.build();
	}

	/**
	 * Compaction is checked after every turn, even when no response is stored or the response is
	 * null.
	 */
	private void complete(String sessionId, @Nullable ChatResponse response) {
		if (response != null && endsWithoutModel(response)) {
			storeResults(sessionId, response);
		}
		compactIfTriggered(sessionId);
	}

	/**
	 * A single generation with either finish reason is enough.
	 */
	private static boolean endsWithoutModel(@Nullable ChatResponse response) {
		return response != null
				&& response.getResults()
					.stream()
					.map(Generation::getMetadata)
					.anyMatch(metadata -> ToolExecutionResult.FINISH_REASON.equals(metadata.getFinishReason())
							|| ToolCallLimitExceededException.FINISH_REASON.equals(metadata.getFinishReason()));
	}

	/**
	 * Answers tool calls of the session's newest conversation message that have no
	 * recorded result, unless the current request carries a result for any of them.
	 * Failures are logged, not thrown.
	 */
	private void answerUnansweredCalls(String sessionId, ChatClientRequest request) {
		try {
			// Cheap early exit; the loop below reads the event again together with the version.
			SessionEvent open = newestConversationEvent(sessionId);
			if (open == null || !open.hasToolCalls()) {
				return;
			}
			// The append is fenced at the event version read before the evaluation; a
			// refused append re-evaluates against fresh state, a bounded number of times.
			for (int attempt = 0; attempt < UNANSWERED_WRITE_ATTEMPTS; attempt++) {
				// The version is read before the event. If the log changes after this read, the
				// fenced append is refused.
				long version = this.sessionService.getEventVersion(sessionId);
				open = newestConversationEvent(sessionId);
				if (open == null || !open.hasToolCalls()) {
					return;
				}
				// This cast assumes that an event with tool calls carries an AssistantMessage.
				List<AssistantMessage.ToolCall> calls = ((AssistantMessage) open.getMessage()).getToolCalls();
				if (answersAny(request, calls)) {
					return; // the current request answers these calls
				}
				// The id is derived from the call event, e.g. "e7" becomes "e7-unanswered".
				SessionEvent answers = answersOf(open, "-unanswered",
						Collections.nCopies(calls.size(), UNANSWERED_TOOL_RESULT));
				// A false return means the version no longer matched; the loop then re-evaluates.
				if (this.sessionService.appendEvents(sessionId, List.of(answers), version)) {
					logger.debug("Answered {} tool call(s) of session [{}] that had no results", calls.size(),
							sessionId);
					return;
				}
			}
			logger.warn("Could not answer the unanswered tool calls of session [{}]: the log kept changing",
					sessionId);
		}
		catch (RuntimeException ex) {
			// Failures here must not stop the turn; the request proceeds without the synthetic
			// answers.
			logger.warn("Could not answer the unanswered tool calls of session [{}]: {}", sessionId, ex.getMessage());
		}
	}

	// One tool result per call, paired by position.
	private static SessionEvent answersOf(SessionEvent reply, String idSuffix, List<String> answers) {
		// This requires answers.size() >= calls.size(). Both callers pass exactly one answer per
		// call.
		List<AssistantMessage.ToolCall> calls = ((AssistantMessage) reply.getMessage()).getToolCalls();
		List<ToolResponseMessage.ToolResponse> responses = new ArrayList<>();
		for (int i = 0; i < calls.size(); i++) {
			responses.add(new ToolResponseMessage.ToolResponse(calls.get(i).id(), calls.get(i).name(), answers.get(i)));
		}
		return SessionEvent.builder()
			.id(reply.getId() + idSuffix)
			.sessionId(reply.getSessionId())
			.message(ToolResponseMessage.builder().responses(responses).build())
			.build();
	}

	/**
	 * Whether a tool result for any of the calls arrived with the current request.
	 */
	private static boolean answersAny(ChatClientRequest request, List<AssistantMessage.ToolCall> calls) {
		Set<String> ids = new HashSet<>();
		calls.forEach(call -> ids.add(call.id()));
		return request.prompt()
			.getInstructions()
			.stream()
			.filter(ToolResponseMessage.class::isInstance)
			.map(ToolResponseMessage.class::cast)
			.flatMap(message -> message.getResponses().stream())
			.anyMatch(response -> ids.contains(response.id()));
	}

	private void storeResults(String sessionId, ChatResponse response) {
		try {
			SessionEvent stored = newestConversationEvent(sessionId);
			if (stored == null || !stored.hasToolCalls()) {
				return; // no recorded call; nothing to attach results to
			}
			int calls = ((AssistantMessage) stored.getMessage()).getToolCalls().size();
			// Unlike the synthetic answers, this append is not version-fenced.
			this.sessionService.appendEvent(answersOf(stored, "-results", answers(response, calls)));
		}
		catch (RuntimeException ex) {
			logger.warn("Could not store the tool results of session [{}]: {}", sessionId, ex.getMessage());
		}
	}

	/** Derives the tool results from the response's generation metadata. */
	private static List<String> answers(ChatResponse response, int calls) {
		// Answers are filled in generation order and then fitted to the call count. For example,
		// with 3 calls, one partial result "r1" and output "x", the list is ["r1", "x",
		// NOT_RUN_TOOL_RESULT].
		List<String> answers = new ArrayList<>(calls);
		for (Generation generation : response.getResults()) {
			ChatGenerationMetadata metadata = generation.getMetadata();
			if (ToolExecutionResult.FINISH_REASON.equals(metadata.getFinishReason())) {
				// The direct reply is the tool result.
				answers.add(Objects.requireNonNullElse(generation.getOutput().getText(), ""));
			}
			else if (ToolCallLimitExceededException.FINISH_REASON.equals(metadata.getFinishReason())) {
				// The results of the calls that ran come first, then the generation's output.
				if (metadata.get(ToolCallLimitExceededException.METADATA_PARTIAL_TOOL_RESPONSES) instanceof List<?> ran) {
					// Entries that are not ToolResponse instances are skipped.
					ran.stream().filter(ToolResponseMessage.ToolResponse.class::isInstance)
						.map(result -> ((ToolResponseMessage.ToolResponse) result).responseData())
						.forEach(answers::add);
				}
				answers.add(Objects.requireNonNullElse(generation.getOutput().getText(), ""));
			}
		}
		// Calls that got no answer are marked as not run.
		while (answers.size() < calls) {
			answers.add(NOT_RUN_TOOL_RESULT);
		}
		// Extra answers beyond the call count are dropped.
		return answers.subList(0, calls);
	}

	private void compactIfTriggered(String sessionId) {
		// The builder ensures both are set or neither is.
		if (this.compactionTrigger == null || this.compactionStrategy == null) {
			return;
		}
		if (!this.asyncCompaction) {
			compact(sessionId, this.compactionTrigger, this.compactionStrategy);
			return;
		}
		// At most one compaction in flight per session: collapse overlapping triggers.
		if (!this.compacting.add(sessionId)) {
			return;
		}
		// These are copied to locals so the lambda captures non-null values.
		CompactionTrigger trigger = this.compactionTrigger;
		CompactionStrategy strategy = this.compactionStrategy;
		// Capture the caller's thread-local context so the task runs with it on the
		// scheduler thread.
		Runnable task = CONTEXT_SNAPSHOTS.captureAll()
			.wrap(() -> {
				try {
					compact(sessionId, trigger, strategy);
				}
				finally {
					// The guard is released even if compact throws an Error.
					this.compacting.remove(sessionId);
				}
			});
		try {
			this.scheduler.schedule(task);
		}
		catch (RuntimeException ex) {
			// A rejected submission must not fail the completed turn: release the guard
			// and log.
			this.compacting.remove(sessionId);
			logger.warn("Could not schedule the compaction of session [{}]; it will be retried after the next turn",
					sessionId, ex);
		}
	}

	/** Whether a compaction of the session is currently in flight (async mode only). */
	boolean isCompacting(String sessionId) {
		return this.compacting.contains(sessionId);
	}

	private void compact(String sessionId, CompactionTrigger trigger, CompactionStrategy strategy) {
		try {
			this.sessionService.compact(sessionId, trigger, strategy);
		}
		catch (RuntimeException ex) {
			// The failure is only logged, so the completed turn is unaffected.
			logger.warn(
					"Compaction failed for session [{}]; the event log is unchanged and compaction will be retried after the next turn",
					sessionId, ex);
		}
	}

	// The newest active event that carries a non-system message, or null.
	private @Nullable SessionEvent newestConversationEvent(String sessionId) {
		// The filter leaves out events with no message or a system message before its window of
		// one, so what it keeps is the newest of the rest.
		List<SessionEvent> events = this.sessionService.getEvents(sessionId, EventFilter.active()
			.toBuilder()
			.messageTypes(Set.of(MessageType.USER, MessageType.ASSISTANT, MessageType.TOOL))
			.lastN(1)
			.build());
		return events.isEmpty() ? null : events.get(events.size() - 1);
	}

	public static final class Builder {

		private final SessionService sessionService;

		private int order = DEFAULT_ORDER;

		private Scheduler scheduler = BaseAdvisor.DEFAULT_SCHEDULER;

		private @Nullable CompactionTrigger compactionTrigger;

		private @Nullable CompactionStrategy compactionStrategy;

		private boolean asyncCompaction;

		private boolean sessionIdInToolContext;

		private Builder(SessionService sessionService) {
			Assert.notNull(sessionService, "sessionService must not be null");
			this.sessionService = sessionService;
		}

		public Builder order(int order) {
			this.order = order;
			return this;
		}

		public Builder scheduler(Scheduler scheduler) {
			Assert.notNull(scheduler, "scheduler must not be null");
			this.scheduler = scheduler;
			return this;
		}

		public Builder compactionTrigger(CompactionTrigger trigger) {
			Assert.notNull(trigger, "trigger must not be null");
			this.compactionTrigger = trigger;
			return this;
		}

		public Builder compactionStrategy(CompactionStrategy strategy) {
			Assert.notNull(strategy, "strategy must not be null");
			this.compactionStrategy = strategy;
			return this;
		}

		public Builder asyncCompaction(boolean asyncCompaction) {
			this.asyncCompaction = asyncCompaction;
			return this;
		}

		public Builder sessionIdInToolContext(boolean sessionIdInToolContext) {
			this.sessionIdInToolContext = sessionIdInToolContext;
			return this;
		}

		public SessionTurnAdvisor build() {
			// This accepts only both set or both unset.
			if ((this.compactionTrigger == null) != (this.compactionStrategy == null)) {
				throw new IllegalArgumentException(
						"compactionTrigger and compactionStrategy must be set together — set both or neither");
			}
			return new SessionTurnAdvisor(this);
		}

	}

}
