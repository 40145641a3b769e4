package org.springframework.ai.test.chat.client.advisor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallDecision;
import org.springframework.ai.model.tool.ToolCallDecisions;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.function.FunctionToolCallback;
import org.springframework.ai.tool.metadata.ToolMetadata;
import org.springframework.core.Ordered;

import static java.util.Locale.ROOT;
import static java.util.Objects.requireNonNull;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Integration tests verifying that a paused tool call's {@code toolCallId} survives an
 * actual model round trip.
 *
 * <p>An application can pause the tool loop, and send the user's
 * {@link ToolCallDecisions} and the conversation history back to the model in a later
 * request. The decision is correlated to the call by the tool call's
 * {@link AssistantMessage.ToolCall#id()}, so the identifier that names the call in one
 * request must name the same call after the provider echoes it back. These tests assert
 * exactly that, against the chat model a subclass supplies: decide-and-resume with a
 * tool execution, decline-and-resume with the model answering from what it knows, the
 * streaming pause and resume, and the same flow with the conversation history held by a
 * {@link ChatMemory}-backed advisor inside the loop.
 */
public abstract class AbstractToolCallConfirmationIT {

	/**
	 * Deterministic confirmation code the booking tool returns, so the model has a
	 * verifiable fact to report after a successful booking.
	 */
	protected static final String CONFIRMATION_CODE = "ZX-9431";

	/**
	 * The flight number here must match the "VX205" the assertions expect from the tool.
	 */
	private static final String BOOKING_REQUEST = "Book flight VX205 for me and tell me the confirmation code.";

	/**
	 * The bookings the booking tool has executed. The executable is never entered on a
	 * paused pass, so after a decline this stays empty: this is the demonstration that
	 * a denied call is mediated rather than executed.
	 */
	private final List<String> bookings = new CopyOnWriteArrayList<>();

	private final ToolCallingManager toolCallingManager = ToolCallingManager.builder().build();

	protected abstract ChatModel getChatModel();

	@BeforeEach
	void resetBookings() {
		// Every test starts from zero recorded bookings, so containsExactly sees only this test's
		// bookings.
		this.bookings.clear();
	}

	@Test
	void allowedCallRunsAndTheModelAnswersWithItsResult() {
		ChatClient chatClient = ChatClient.builder(getChatModel()).build();

		UserMessage question = new UserMessage(BOOKING_REQUEST);
		ChatResponse reply = requireNonNull(chatClient.prompt()
			.messages(question)
			.tools(bookingTool())
			.call()
			.chatResponse());

		assertPaused(reply);
		// Nothing runs before a decision is made. The list must still be empty at the pause.
		assertThat(this.bookings).isEmpty();

		// The decisions apply to the paused reply. The returned history carries the decided tool
		// responses for the resume.
		ToolExecutionResult result = this.toolCallingManager.executeToolCalls(prompt(question), reply,
				decideAll(reply, true));

		String answer = chatClient.prompt()
			.messages(result.conversationHistory())
			.tools(bookingTool())
			.call()
			.content();

		// The paused toolCallId names a call the model recognizes: the executable runs
		// and its execution is persisted against the same id, so the model reports the
		// result of the booking.
		assertThat(this.bookings).containsExactly("VX205");
		assertThat(answer).contains(CONFIRMATION_CODE);
	}

	@Test
	void deniedCallDoesNotRunAndTheModelAnswers() {
		ChatClient chatClient = ChatClient.builder(getChatModel()).build();

		UserMessage question = new UserMessage(BOOKING_REQUEST);
		ChatResponse reply = requireNonNull(chatClient.prompt()
			.messages(question)
			.tools(bookingTool())
			.call()
			.chatResponse());

		assertPaused(reply);

		ToolExecutionResult result = this.toolCallingManager.executeToolCalls(prompt(question), reply,
				decideAll(reply, false));

		ChatResponse answer = requireNonNull(chatClient.prompt()
			.messages(result.conversationHistory())
			.tools(bookingTool())
			.call()
			.chatResponse());

		// The denial's toolResponse rides back to the model, which answers from what it
		// already knows. The load-bearing assertion is that the executable never ran.
		assertThat(this.bookings).isEmpty();
		assertThat(answer).isNotNull();
		// A denied resume may pause again if the model asks for the booking a second time, so the
		// answer's text is checked only when the reply is final.
		if (!ToolCallDecisions.isAwaitingDecision(answer)) {
			// The confirmation code comes only from the executable, which never ran, so a final
			// answer must not contain it.
			assertThat(requireNonNull(answer.getResult()).getOutput().getText()).isNotBlank()
				.doesNotContain(CONFIRMATION_CODE);
		}
	}

	@Test
	void streamedPauseResumesWithStreamedAnswer() {
		ChatClient chatClient = ChatClient.builder(getChatModel()).build();

		UserMessage question = new UserMessage(BOOKING_REQUEST);
		List<ChatResponse> chunks = chatClient.prompt()
			.messages(question)
			.tools(bookingTool())
			.stream()
			.chatResponse()
			.collectList()
			.block();

		assertThat(chunks).isNotEmpty();
		// A streamed pause is judged from the final chunk, and the decisions are built from that
		// same chunk.
		ChatResponse last = requireNonNull(chunks).get(chunks.size() - 1);
		assertPaused(last);
		assertThat(this.bookings).isEmpty();

		ToolExecutionResult result = this.toolCallingManager.executeToolCalls(prompt(question), last,
				decideAll(last, true));

		List<String> answer = chatClient.prompt()
			.messages(result.conversationHistory())
			.tools(bookingTool())
			.stream()
			.content()
			.collectList()
			.block();

		assertThat(this.bookings).containsExactly("VX205");
		// Content arrives as fragments, so they are joined before the search; the code can be
		// split across chunks.
		assertThat(String.join("", requireNonNull(answer))).contains(CONFIRMATION_CODE);
	}

	@Test
	void withTheMemoryInsideTheLoopTheEarlierRoundsSurviveThePause() {
		// The weather round runs before the booking pauses, so the memory holds an
		// earlier tool round that must survive the pause.
		ChatMemory chatMemory = MessageWindowChatMemory.builder().build();
		// The memory advisor is given an explicit order. The test relies on it taking part in each
		// tool round, which the remembered weather and booking responses assert below.
		ChatClient chatClient = ChatClient.builder(getChatModel())
			.defaultAdvisors(MessageChatMemoryAdvisor.builder(chatMemory).order(Ordered.HIGHEST_PRECEDENCE + 400).build())
			.build();

		// A per-run id keeps this conversation's messages separate under the memory.
		String conversationId = "confirmation-" + System.nanoTime();

		ChatResponse reply = requireNonNull(chatClient.prompt()
			.user("First check the current weather in Paris in Celsius. Then book flight VX205 for me. "
					+ "Finally tell me the temperature and the confirmation code.")
			.tools(weatherTool(), bookingTool())
			.advisors(a -> a.param(ChatMemory.CONVERSATION_ID, conversationId))
			.call()
			.chatResponse());

		assertPaused(reply);
		assertThat(this.bookings).isEmpty();

		// Resume the decided call from the history the manager returns. The memory
		// advisor reloads the stored conversation and appends the prompt's messages on
		// top of it, so handing the manager's full history back to it would duplicate
		// what the memory holds; only the decided tool-response round is sent.
		ToolExecutionResult result = this.toolCallingManager.executeToolCalls(prompt(), reply,
				decideAll(reply, true));
		List<Message> history = result.conversationHistory();

		String answer = chatClient.prompt()
			.messages(history.get(history.size() - 1))
			.tools(weatherTool(), bookingTool())
			.advisors(a -> a.param(ChatMemory.CONVERSATION_ID, conversationId))
			.call()
			.content();

		assertThat(this.bookings).containsExactly("VX205");
		assertThat(answer).contains(CONFIRMATION_CODE);
		// 15 is the weather tool's reply for Paris, so it can only be in the answer
		// because the model received the reply.
		assertThat(answer).contains("15");

		// Both tool rounds, the one before the pause and the decided one, reach the
		// memory.
		List<Message> remembered = chatMemory.get(conversationId);
		assertThat(remembered).filteredOn(ToolResponseMessage.class::isInstance)
			.flatExtracting(message -> ((ToolResponseMessage) message).getResponses())
			.extracting(ToolResponseMessage.ToolResponse::name)
			.contains("getCurrentWeather", "bookFlight");
	}

	/**
	 * A side-effect executable. {@code requiresConfirmation} pauses the tool loop before
	 * the call is dispatched.
	 */
	protected ToolCallback bookingTool() {
		return FunctionToolCallback.builder("bookFlight", (BookingRequest request) -> {
			this.bookings.add(request.flightNumber());
			// Each executed flight number is recorded before the booking is returned. That record
			// is the only evidence the executable ran.
			return new Booking(request.flightNumber(), CONFIRMATION_CODE);
		})
			.description("Book a seat on the given flight. Returns the booking confirmation code.")
			.inputType(BookingRequest.class)
			.toolMetadata(ToolMetadata.builder().requiresConfirmation(true).build())
			.build();
	}

	/**
	 * A tool that runs without confirmation, so a resumed conversation can still have
	 * something concrete to say: its reply is a fact the model must read from the
	 * history rather than invent.
	 */
	protected ToolCallback weatherTool() {
		return FunctionToolCallback
			.builder("getCurrentWeather",
					(WeatherRequest request) -> new Weather(request.city(),
							request.city().toLowerCase(ROOT).contains("paris") ? 15 : 20))
			.description("Get the current temperature in Celsius in the given city.")
			.inputType(WeatherRequest.class)
			.build();
	}

	private Prompt prompt(Message... conversation) {
		// Both tools are registered so the manager can resolve either name in the reply. Each call
		// builds new callbacks, but they all record into the same bookings list.
		return new Prompt(List.of(conversation),
				ToolCallingChatOptions.builder().toolCallbacks(List.of(weatherTool(), bookingTool())).build());
	}

	private static void assertPaused(ChatResponse reply) {
		assertThat(reply).isNotNull();
		assertThat(ToolCallDecisions.awaitingDecision(reply)).isNotEmpty();
		// This uses contains, not an exact match, so other calls may share the pause as long as
		// the booking is among them.
		assertThat(toolCalls(reply)).extracting(AssistantMessage.ToolCall::name).contains("bookFlight");
	}

	/**
	 * Allows or denies every paused call, as a friendly interface that mediates the tool
	 * on the user's behalf would.
	 */
	private static ToolCallDecisions decideAll(ChatResponse reply, boolean allowed) {
		// One decision is made per key, and the manager matches each decision to its paused call
		// by that key.
		return new ToolCallDecisions(ToolCallDecisions.toolCallKeys(toolCallsMessage(reply)).stream()
			.map(key -> allowed ? ToolCallDecision.allow(key)
					: ToolCallDecision.deny(key, "The user declined this booking."))
			.toList());
	}

	private static List<AssistantMessage.ToolCall> toolCalls(ChatResponse reply) {
		return toolCallsMessage(reply).getToolCalls();
	}

	private static AssistantMessage toolCallsMessage(ChatResponse reply) {
		// Only the first generation carrying tool calls is used; decisions and call names all come
		// from that one message.
		return reply.getResults()
			.stream()
			.filter(generation -> generation.getOutput().hasToolCalls())
			.findFirst()
			.map(generation -> generation.getOutput())
			.orElseGet(() -> AssistantMessage.builder().content("").build());
	}

	public record BookingRequest(
			@JsonProperty(required = true, value = "flightNumber") @JsonPropertyDescription("The flight number, e.g. VX205") String flightNumber) {
	}

	public record Booking(String flightNumber, String confirmationCode) {
	}

	public record WeatherRequest(
			@JsonProperty(required = true, value = "city") @JsonPropertyDescription("The city name, e.g. Paris") String city) {
	}

	public record Weather(String city, int temperatureCelsius) {
	}

}
