/*
 * Drives a ChatClient, whose default advisors come from SessionAdvisors, against an in-memory
 * session service and a fake model. It then checks what the model was sent and what each session
 * stored. The tests cover replaying history per session id, answering tool calls left without a
 * response, compaction run in line or in the background, and putting the session id into the tool
 * context.
 */
package org.springframework.ai.session.advisor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.session.DefaultSessionService;
import org.springframework.ai.session.EventFilter;
import org.springframework.ai.session.InMemorySessionRepository;
import org.springframework.ai.session.SessionEvent;
import org.springframework.ai.session.SessionService;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

class SessionAdvisorsTest {

	/**
	 * Shared by every call in a test; sessions are told apart only by the id passed through
	 * SessionAdvisors.session.
	 */
	final SessionService sessions = DefaultSessionService.builder()
		.sessionRepository(new InMemorySessionRepository())
		.build();

	/** Answers each prompt with the text of its last message, upper-cased, and keeps the prompts. */
	final List<Prompt> prompts = new ArrayList<>();

	final ChatModel model = new ChatModel() {

		@Override
		public ChatResponse call(Prompt prompt) {
			SessionAdvisorsTest.this.prompts.add(prompt);
			List<Message> messages = prompt.getInstructions();
			// Echoing the last instruction tells a test the reply in advance: a user message of
			// hola is answered with HOLA.
			return new ChatResponse(
					List.of(new Generation(new AssistantMessage(messages.get(messages.size() - 1).getText().toUpperCase()))));
		}

		// The tool-context test casts the prompt's options to ToolCallingChatOptions, so the model
		// offers that type as its defaults.
		@Override
		public ChatOptions getOptions() {
			return ToolCallingChatOptions.builder().build();
		}

	};

	ChatClient client(SessionAdvisors.Builder advisors) {
		return ChatClient.builder(this.model).defaultAdvisors(advisors.build()).build();
	}

	/**
	 * Texts of the prompt the model saw last, in order, so a whole prompt layout can be asserted
	 * in one line.
	 */
	List<String> lastPrompt() {
		return this.prompts.get(this.prompts.size() - 1).getInstructions().stream().map(Message::getText).toList();
	}

	@Test
	void historyIsLoadedAndStoredPerSession() {
		ChatClient chat = client(SessionAdvisors.builder(this.sessions));
		assertThat(chat.prompt().system("be brief").user("hola").advisors(SessionAdvisors.session("a")).call().content())
			.isEqualTo("HOLA");
		chat.prompt().system("be brief").user("que tal").advisors(SessionAdvisors.session("a")).call().content();
		// The second turn of session a sees the earlier hola and the model's HOLA between the
		// system message and que tal.
		assertThat(lastPrompt()).containsExactly("be brief", "hola", "HOLA", "que tal");
		chat.prompt().user("new").advisors(SessionAdvisors.session("b")).call().content();
		// Session b starts empty, so its prompt holds only its own message and nothing from
		// session a.
		assertThat(lastPrompt()).containsExactly("new");
		assertThat(this.sessions.getEvents("a", EventFilter.all())).hasSize(4);
	}

	@Test
	void danglingToolCallsAreAnsweredBeforeTheModelRuns() {
		// Seeds session t with an assistant message whose tool call c1 has no matching tool
		// response.
		this.sessions.appendEvent(SessionEvent.builder().id("e7").sessionId("t").message(AssistantMessage.builder()
			.toolCalls(List.of(new AssistantMessage.ToolCall("c1", "function", "weather", "{}")))
			.build()).build());
		client(SessionAdvisors.builder(this.sessions)).prompt().user("and now?").advisors(SessionAdvisors.session("t"))
			.call().content();
		// Index 0 is the seeded tool-call message, so the generated answer must sit right after
		// it, before the new user message.
		Message answer = this.prompts.get(0).getInstructions().get(1);
		assertThat(answer).isInstanceOf(ToolResponseMessage.class);
		assertThat(((ToolResponseMessage) answer).getResponses().get(0).responseData())
			.isEqualTo(SessionTurnAdvisor.UNANSWERED_TOOL_RESULT);
		// The generated answer is stored as well, under the answered event's id plus -unanswered.
		assertThat(this.sessions.getEvents("t", EventFilter.all()).get(1).getId()).isEqualTo("e7-unanswered");

		// A system message after the calls does not hide them.
		this.sessions.appendEvent(SessionEvent.builder().id("e8").sessionId("s").message(AssistantMessage.builder()
			.toolCalls(List.of(new AssistantMessage.ToolCall("c2", "function", "weather", "{}")))
			.build()).build());
		// A system event stored after the dangling call of e8; the call must still be found and
		// answered.
		this.sessions.appendEvent(SessionEvent.builder().id("e9").sessionId("s").message(new SystemMessage("be brief")).build());
		client(SessionAdvisors.builder(this.sessions)).prompt().user("and now?").advisors(SessionAdvisors.session("s"))
			.call().content();
		assertThat(this.sessions.getEvents("s", EventFilter.all())).extracting(SessionEvent::getId).contains("e8-unanswered");
	}

	@Test
	void compactionRunsAfterTheTurnSyncAndAsync() {
		// Compacts once four or more events exist, keeping all but the first two.
		ChatClient sync = client(SessionAdvisors.builder(this.sessions)
			.compaction(events -> events.size() >= 4, events -> events.subList(2, events.size())));
		sync.prompt().user("one").advisors(SessionAdvisors.session("c")).call().content();
		sync.prompt().user("two").advisors(SessionAdvisors.session("c")).call().content();
		// Two turns reach the threshold, and in-line compaction is done before the second call
		// returns, so the size is checked at once and two events remain.
		assertThat(this.sessions.getEvents("c", EventFilter.all())).hasSize(2);

		// Here the compactor empties the session; with asyncCompaction the result is awaited for
		// up to five seconds, since it may land after the call returns.
		ChatClient async = client(SessionAdvisors.builder(this.sessions)
			.asyncCompaction(true)
			.compaction(events -> events.size() >= 4, events -> List.of()));
		async.prompt().user("three").advisors(SessionAdvisors.session("c")).call().content();
		await().atMost(5, TimeUnit.SECONDS).until(() -> this.sessions.getEvents("c", EventFilter.all()).isEmpty());
	}

	@Test
	void sessionIdGoesIntoTheToolContextWhenAsked() {
		client(SessionAdvisors.builder(this.sessions).sessionIdInToolContext(true)).prompt()
			.user("x")
			.advisors(SessionAdvisors.session("tools"))
			.call()
			.content();
		// With sessionIdInToolContext on, the session id appears in the model's tool context under
		// chat_memory_conversation_id.
		assertThat(((ToolCallingChatOptions) this.prompts.get(0).getOptions()).getToolContext())
			.containsEntry("chat_memory_conversation_id", "tools");
	}

}
