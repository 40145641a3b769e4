/*
 * Builds a decision model on a System One client and uses it in two ways: to rank three indexed
 * tools against free-text queries, and to answer a yes/no question, a choice question and a scored
 * question. The base URL comes from the first argument or defaults to port 8092 on loopback. Each
 * question gives hint words for each answer. The printed results show the probability or
 * probabilities the model returned.
 */
package examples;

import java.util.List;
import java.util.Map;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.question.ChoiceQuestion;
import org.springframework.ai.decision.question.ScoreQuestion;
import org.springframework.ai.decision.question.YesNoQuestion;
import org.springframework.ai.systemone.SystemOneDecisionModel;
import org.springframework.ai.systemone.api.SystemOneClient;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.ai.tool.toolsearch.ToolSearchRequest;
import org.springframework.ai.tool.toolsearch.index.decision.DecisionToolIndex;

/**
 * Tool search and decision questions over SystemOneDecisionModel, against the System One API at
 * the given base URL (the stand-in stubs.SystemOneServer by default).
 */
public class DecisionExample {

	public static void main(String[] args) {
		// An empty argument array falls back to the local default URL.
		String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8092";
		SystemOneDecisionModel model = SystemOneDecisionModel.builder(SystemOneClient.builder().baseUrl(baseUrl).build())
			.build();

		// The tool index ranks tools with the same model that answers the questions below.
		DecisionToolIndex index = DecisionToolIndex.builder(model).build();
		// Each tool is indexed under "s1", the same value passed to every search below.
		index.indexTool("s1", tool("get_weather", "Current weather and forecast for a city"));
		index.indexTool("s1", tool("book_flight", "Book a flight ticket between two airports"));
		index.indexTool("s1", tool("convert_currency", "Convert an amount of money between currencies"));
		for (String query : List.of("What is the weather forecast in Paris tomorrow?",
				"Please book a flight ticket from Madrid to Lima", "How much is 100 dollars in euros currency?")) {
			// Each query is searched among the tools indexed under "s1".
			var found = index.search(new ToolSearchRequest(query, "s1", null, 2));
			// Prints each found tool with its relevance score to two decimals, so 0.8712 prints as
			// 0.87.
			System.out.println("tools for '" + query + "': " + found.toolReferences()
				.stream()
				.map(t -> t.toolName() + " (" + String.format("%.2f", t.relevanceScore()) + ")")
				.toList());
		}

		// The review text goes in as a named field, and whenYes and whenNo give words that point
		// to each answer.
		DecisionResponse yesNo = model.call(DecisionPrompt.builder()
			.fields(Map.of("review", "The delivery was late and the box was damaged"))
			.question("complaint", YesNoQuestion.builder().text("Is the review a complaint?")
				.whenYes("late damaged broken bad delivery")
				.whenNo("great fast perfect")
				.build())
			.build());
		// Reads the answer back by the same "complaint" key used to ask the question.
		System.out.println("complaint? p(yes) = " + yesNo.getYesNo("complaint").getProbability());

		// Here the input is a two-message conversation rather than named fields.
		DecisionResponse choice = model.call(DecisionPrompt.builder()
			.conversation(List.of(new UserMessage("My invoice shows a double charge"),
					new AssistantMessage("Let me check your billing")))
			.question("team", ChoiceQuestion.builder().text("Which team handles this?")
				.option("billing", "invoice charge refund payment")
				.option("shipping", "parcel delivery tracking")
				.build())
			.build());
		// Prints the chosen option followed by the option probabilities.
		System.out.println("team: " + choice.getChoice("team").getValue() + " " + choice.getChoice("team").getProbabilities());

		// Plain text input scored against three levels, each with its own hint words.
		DecisionResponse score = model.call(DecisionPrompt.builder()
			.text("Urgent: the production server is down and customers cannot pay")
			.question("urgency", ScoreQuestion.builder().text("How urgent is it?")
				.level("low", "whenever later")
				.level("medium", "soon this week")
				.level("high", "urgent down production now")
				.build())
			.build());
		System.out.println("urgency level: " + score.getScore("urgency").getValue() + " "
				+ score.getScore("urgency").getProbabilities());
	}

	/**
	 * Builds a tool reference with only a name and a summary set.
	 */
	static ToolReference tool(String name, String summary) {
		return ToolReference.builder().toolName(name).summary(summary).build();
	}

}
