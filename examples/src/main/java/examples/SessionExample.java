package examples;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.ChatClientRequest;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.api.CallAdvisor;
import org.springframework.ai.chat.client.advisor.api.CallAdvisorChain;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.session.DefaultSessionService;
import org.springframework.ai.session.InMemorySessionRepository;
import org.springframework.ai.session.SessionService;
import org.springframework.ai.session.advisor.SessionAdvisors;

/**
 * A chat client with the session advisors, on an OpenAI-compatible model server (the stand-in
 * stubs.LlmServer by default; pass another base URL as the first argument). Prints each prompt the
 * model receives: the second turn of a session carries the first, another session starts empty.
 */
public class SessionExample {

	public static void main(String[] args) {
		String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8091/v1";
		OpenAiChatModel model = OpenAiChatModel.builder()
			.options(OpenAiChatOptions.builder().baseUrl(baseUrl).apiKey("stub").model("stub-chat").build())
			.build();
		SessionService sessions = DefaultSessionService.builder()
			.sessionRepository(new InMemorySessionRepository())
			.build();
		ChatClient chat = ChatClient.builder(model)
			.defaultAdvisors(SessionAdvisors.builder(sessions).build())
			.defaultAdvisors(new PromptPrinter())
			.build();

		ask(chat, "alice", "My name is Alice and I like green tea");
		ask(chat, "alice", "What do I like to drink?");
		ask(chat, "bob", "Hello, I am Bob");
	}

	static void ask(ChatClient chat, String session, String text) {
		String answer = chat.prompt().user(text).advisors(SessionAdvisors.session(session)).call().content();
		System.out.println("[" + session + "] model answered: " + answer + "\n");
	}

	/** Runs after the session advisors and prints the prompt as the model gets it. */
	static class PromptPrinter implements CallAdvisor {

		@Override
		public ChatClientResponse adviseCall(ChatClientRequest request, CallAdvisorChain chain) {
			System.out.println("prompt sent to the model:");
			for (Message message : request.prompt().getInstructions()) {
				System.out.println("  " + message.getMessageType() + ": " + message.getText());
			}
			return chain.nextCall(request);
		}

		@Override
		public String getName() {
			return "PromptPrinter";
		}

		@Override
		public int getOrder() {
			return 0;
		}

	}

}
