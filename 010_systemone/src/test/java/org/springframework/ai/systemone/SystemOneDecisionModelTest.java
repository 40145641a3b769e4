/*
 * Runs SystemOneDecisionModel and SystemOneClient against a local stub HTTP server. The tests
 * check decoded answers, option merging, how the mapper turns prompts and questions into wire
 * forms, which failures are retried, and that AOT runtime hints are registered. The stub starts
 * once for the class and its call counter is shared, so tests measure calls as differences from a
 * saved count. A stub endpoint makes the next calls fail on demand.
 */
package org.springframework.ai.systemone;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.messages.part.MediaPart;
import org.springframework.ai.chat.messages.part.TextPart;
import org.springframework.ai.content.Media;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.input.DecisionInput;
import org.springframework.ai.decision.input.TextInput;
import org.springframework.ai.decision.question.ChoiceQuestion;
import org.springframework.ai.decision.question.ScoreQuestion;
import org.springframework.ai.decision.question.YesNoQuestion;
import org.springframework.ai.systemone.aot.SystemOneRuntimeHints;
import org.springframework.ai.systemone.api.JsonContent;
import org.springframework.ai.systemone.api.SystemOneClient;
import org.springframework.ai.systemone.api.SystemOneRetryUtils;
import org.springframework.ai.systemone.api.exception.SystemOneApiException;
import org.springframework.ai.systemone.api.question.Choice;
import org.springframework.ai.systemone.api.question.Noul;
import org.springframework.ai.systemone.api.question.Score;
import org.springframework.ai.systemone.api.question.SystemOneRequest;
import org.springframework.aot.hint.RuntimeHints;
import org.springframework.aot.hint.RuntimeHintsRegistrar;
import org.springframework.aot.hint.predicate.RuntimeHintsPredicates;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.util.MimeTypeUtils;
import stubs.SystemOneServer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SystemOneDecisionModelTest {

	static final SystemOneServer stub = new SystemOneServer();

	static HttpServer server;

	@BeforeAll
	static void start() {
		// Port 0 lets the system pick a free port; url() reads back the port actually bound.
		server = stub.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static SystemOneClient client() {
		// Each test builds a fresh client pointed at the stub with its own retry policy; the retry
		// test relies on this policy allowing two retries after a 503.
		return SystemOneClient.builder()
			.baseUrl(url())
			.retryTemplate(SystemOneRetryUtils.retryTemplate(
					SystemOneRetryUtils.retryPolicy(2, Duration.ofMillis(10), Duration.ofMillis(50), Duration.ofSeconds(5))))
			.build();
	}

	static void fail(String query) throws Exception {
		// Posts to the stub's /fail endpoint; the query gives the status to return, how many calls
		// fail, and optionally a Retry-After value.
		HttpClient.newHttpClient()
			.send(HttpRequest.newBuilder(URI.create(url() + "/fail?" + query)).POST(HttpRequest.BodyPublishers.noBody())
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Shared yes/no question; its whenYes text is checked below as the whenTrue of the Noul
	 * criteria.
	 */
	final YesNoQuestion complaint = YesNoQuestion.builder().text("Is it a complaint?").whenYes("late damaged").whenNo("great").build();

	@Test
	void answersYesNoChoiceAndScoreWithTheDefaultModelOrTheMergedOptions() {
		SystemOneDecisionModel model = SystemOneDecisionModel.builder(client()).build();
		DecisionResponse response = model.call(DecisionPrompt.builder()
			.fields(Map.of("review", "the parcel came late and damaged, refund the invoice"))
			.question("complaint", this.complaint)
			.question("team", ChoiceQuestion.builder().text("Team?").option("billing", "refund invoice")
				.option("shipping", null).build())
			.question("urgency", ScoreQuestion.builder().text("Urgency?").level("low").level("high", "damaged late").build())
			.build());
		assertThat(response.getYesNo("complaint").isYes(0.6)).isTrue();
		assertThat(response.getChoice("team").getValue()).isEqualTo("billing");
		assertThat(response.getChoice("team").getRankedOptions()).containsExactly("billing", "shipping");
		assertThat(response.getScore("urgency").getValue()).isEqualTo(1);
		assertThat(response.getScore("urgency").getProbabilities()).hasSize(2);
		assertThat(response.getMetadata().model()).isEqualTo("jev-latest");
		assertThat(response.getMetadata().usage().getTotalTokens()).isPositive();

		// mutate copies the model with jev-a in its options, while the prompt's own options name
		// jev-b; the response reports jev-b, so the prompt's options win the merge.
		DecisionResponse merged = model.mutate()
			.options(SystemOneDecisionOptions.builder().model("jev-a").build())
			.build()
			.call(DecisionPrompt.builder().text("x").question("q", this.complaint)
				.options(SystemOneDecisionOptions.builder().model("jev-b").build()).build());
		assertThat(merged.getMetadata().model()).isEqualTo("jev-b");
	}

	@Test
	void mapsTextFieldsAndConversationStates() {
		// The text parts of one input are joined with nothing between them: Hel and lo give Hello.
		assertThat(SystemOneDecisionMapper.state(new TextInput(List.of(new TextPart("Hel"), new TextPart("lo")))).value())
			.isEqualTo("Hello");
		DecisionInput fields = DecisionPrompt.builder().fields(Map.of("a", List.of(new TextPart("x"), new TextPart("y")),
				"n", 3)).question("q", this.complaint).build().getInstructions();
		// In field input, a list of text parts is joined the same way (xy), and a number stays a
		// number (3).
		assertThat(SystemOneDecisionMapper.state(fields).value()).isEqualTo(Map.of("a", "xy", "n", 3));
		// An input made only of an image part is rejected with IllegalArgumentException.
		assertThatIllegalArgumentException().isThrownBy(() -> SystemOneDecisionMapper.state(new TextInput(
				List.of(new MediaPart(new Media(MimeTypeUtils.IMAGE_PNG, URI.create("http://127.0.0.1/a.png")))))));

		DecisionInput conversation = DecisionPrompt.builder().conversation(List.of(new UserMessage("hi"),
				new UserMessage("  "),
				AssistantMessage.builder().toolCalls(List.of(new AssistantMessage.ToolCall("c1", "function", "f", "{\"k\":1}")))
					.build(),
				ToolResponseMessage.builder().responses(List.of(new ToolResponseMessage.ToolResponse("c1", "f", "ok"))).build()))
			.question("q", this.complaint).build().getInstructions();
		List<?> messages = (List<?>) ((Map<?, ?>) SystemOneDecisionMapper.state(conversation).value()).get("messages");
		// Four messages go in but three come out: the whitespace-only user message is dropped.
		assertThat(messages).hasSize(3);
		// The tool call's JSON arguments string is parsed into a map, {k=1}, and the tool response
		// is carried as result=ok.
		assertThat(messages.get(1).toString()).contains("arguments={k=1}");
		assertThat(messages.get(2).toString()).contains("result=ok");
	}

	@Test
	void mapsQuestionsToTheirWireForms() {
		// whenYes maps to whenTrue on the Noul criteria.
		assertThat(SystemOneDecisionMapper.question("q", this.complaint)).isInstanceOfSatisfying(Noul.class,
				noul -> assertThat(noul.criteria().whenTrue()).isEqualTo(JsonContent.of("late damaged")));
		// An option without a description keeps its name, with a null value.
		assertThat(SystemOneDecisionMapper.question("q", ChoiceQuestion.builder().text("t").option("a", null).build()))
			.isInstanceOfSatisfying(Choice.class, choice -> assertThat(choice.options()).containsEntry("a", null));
		// A level with a description becomes an object holding label then description.
		assertThat(SystemOneDecisionMapper.question("q", ScoreQuestion.builder().text("t").level("lo").level("hi", "d").build()))
			.isInstanceOfSatisfying(Score.class, score -> assertThat(score.levels().get(1).value().toString())
				.isEqualTo("{label=hi, description=d}"));
	}

	@Test
	void retriesTransientFailuresOnlyAndHonoursRetryAfter() throws Exception {
		SystemOneRequest request = SystemOneRequest.builder().model("m").state(JsonContent.of("x"))
			.questions(Map.of("q", SystemOneDecisionMapper.question("q", this.complaint))).build();
		// Calls are counted from here because the stub and its counter are shared by all tests.
		int before = stub.calls.get();
		fail("status=503&times=2");
		assertThat(client().systemOne(request).answers()).containsKey("q");
		// Two 503 failures and then a success make three calls, so 503 is retried.
		assertThat(stub.calls.get() - before).isEqualTo(3);

		// A 429 with a Retry-After of 0 is retried too, and the next call succeeds.
		fail("status=429&times=1&retryAfter=0");
		assertThat(client().systemOne(request).answers()).containsKey("q");

		before = stub.calls.get();
		fail("status=400&times=1");
		assertThatThrownBy(() -> client().systemOne(request)).isInstanceOfSatisfying(SystemOneApiException.class,
				ex -> assertThat(ex.status()).isEqualTo(400));
		// A 400 is raised after a single call, with no retry.
		assertThat(stub.calls.get() - before).isEqualTo(1);
	}

	@Test
	void runtimeHintsAreRegisteredThroughAotFactories() {
		// Loads the registrars the way AOT processing finds them, from
		// META-INF/spring/aot.factories, and then applies them all to a fresh RuntimeHints.
		List<RuntimeHintsRegistrar> registrars = SpringFactoriesLoader
			.forResourceLocation("META-INF/spring/aot.factories")
			.load(RuntimeHintsRegistrar.class);
		assertThat(registrars).hasAtLeastOneElementOfType(SystemOneRuntimeHints.class);
		RuntimeHints hints = new RuntimeHints();
		registrars.forEach(registrar -> registrar.registerHints(hints, getClass().getClassLoader()));
		assertThat(RuntimeHintsPredicates.reflection().onType(SystemOneRequest.class)).accepts(hints);
	}

}
