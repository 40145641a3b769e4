/*
 * Tests the decision-backed tool index through search() alone. A fake model logs each prompt it
 * receives and answers with a fixed applicability probability, plus a fixed choice distribution
 * when the prompt asks it to select a tool. Every index gets the same four tools in session "s".
 */
package org.springframework.ai.tool.toolsearch.index.decision;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.ai.decision.DecisionModel;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.answer.ChoiceAnswer;
import org.springframework.ai.decision.answer.YesNoAnswer;
import org.springframework.ai.decision.input.FieldsInput;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.ai.tool.toolsearch.ToolSearchRequest;
import org.springframework.ai.tool.toolsearch.ToolSearchResponse;

import static org.assertj.core.api.Assertions.assertThat;

class DecisionToolIndexTest {

	final List<DecisionPrompt> prompts = new ArrayList<>();

	/** Answers with the given applicability and, for several tools, the given choice probabilities. */
	DecisionModel model(double applies, Map<String, Double> choice) {
		return prompt -> {
			this.prompts.add(prompt);
			var response = DecisionResponse.builder(prompt)
				.answer(DecisionToolIndex.APPLICABILITY_QUESTION, YesNoAnswer.builder().probability(applies).build());
			// The selection answer is added only when that question is asked and the map is
			// non-empty; an empty map leaves just the applicability answer.
			if (prompt.getQuestions().containsKey(DecisionToolIndex.SELECTION_QUESTION) && !choice.isEmpty()) {
				// The chosen value is the highest-probability key; with book_flight at 0.5 and
				// get_weather at 0.3, it is book_flight.
				String best = choice.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey();
				response.answer(DecisionToolIndex.SELECTION_QUESTION,
						ChoiceAnswer.builder().value(best).probabilities(choice).build());
			}
			return response.build();
		};
	}

	DecisionToolIndex index(DecisionToolIndex.Builder builder) {
		DecisionToolIndex index = builder.build();
		for (String name : List.of("get_weather", "book_flight", "convert_currency", "send_mail")) {
			// Each summary is the tool name with spaces for underscores, e.g. "get weather".
			index.indexTool("s", ToolReference.builder().toolName(name).summary(name.replace('_', ' ')).build());
		}
		return index;
	}

	List<String> names(ToolSearchResponse response) {
		return response.toolReferences().stream().map(ToolReference::toolName).toList();
	}

	@Test
	void ranksByChoiceWithinTheLimitAndMinimumRelevance() {
		var choice = Map.of("book_flight", 0.5, "get_weather", 0.3, "send_mail", 0.1, "convert_currency", 0.0);
		// A minimum relevance of 0.2 keeps book_flight (0.5) and then get_weather (0.3), and drops
		// send_mail (0.1) and convert_currency (0.0).
		var index = index(DecisionToolIndex.builder(model(0.9, choice)).minimumRelevance(0.2));
		ToolSearchResponse found = index.search(new ToolSearchRequest("fly to Lima", "s", null, null));
		assertThat(names(found)).containsExactly("book_flight", "get_weather");
		assertThat(found.toolReferences().get(0).relevanceScore()).isEqualTo(0.5);
		assertThat(found.searchMetadata().searchType()).isEqualTo("DecisionToolIndex");
		// With no minimum relevance, maxResults 1 keeps only the top choice.
		assertThat(names(index(DecisionToolIndex.builder(model(0.9, choice)))
			.search(new ToolSearchRequest("fly", "s", null, 1)))).containsExactly("book_flight");
		// prompts.get(0) comes from the first search; its instructions must hold both the request
		// field and the tool list field.
		assertThat(((FieldsInput) this.prompts.get(0).getInstructions()).getFields())
			.containsKeys(DecisionToolIndex.REQUEST_FIELD, DecisionToolIndex.TOOLS_FIELD);
	}

	@Test
	void applicabilityBelowTheThresholdOrARefusalFindsNothing() {
		var choice = Map.of("book_flight", 0.9);
		// Applicability 0.59 is under the 0.6 threshold, so nothing is found even though the
		// choice gives book_flight 0.9.
		assertThat(index(DecisionToolIndex.builder(model(0.59, choice)).applicabilityThreshold(0.6))
			.search(new ToolSearchRequest("fly", "s", null, null)).toolReferences()).isEmpty();
		// With no choice answer in the response, the search finds nothing even at applicability
		// 0.9.
		assertThat(index(DecisionToolIndex.builder(model(0.9, Map.of())))
			.search(new ToolSearchRequest("fly", "s", null, null)).toolReferences()).isEmpty();
	}

	@Test
	void categoryNarrowsToOneCandidateJudgedAloneAndClearEmptiesTheSession() {
		var index = index(DecisionToolIndex.builder(model(0.8, Map.of())));
		// Category WEATHER leaves only get_weather, so the prompt asks the applicability question
		// alone and its 0.8 becomes the relevance score.
		ToolSearchResponse found = index.search(new ToolSearchRequest("rain?", "s", "WEATHER", null));
		assertThat(names(found)).containsExactly("get_weather");
		assertThat(found.toolReferences().get(0).relevanceScore()).isEqualTo(0.8);
		assertThat(this.prompts.get(0).getQuestions()).containsOnlyKeys(DecisionToolIndex.APPLICABILITY_QUESTION);

		// Session "other" holds no tools; after clearIndex, session "s" is empty too.
		assertThat(index.search(new ToolSearchRequest("rain?", "other", null, null)).toolReferences()).isEmpty();
		index.clearIndex("s");
		assertThat(index.search(new ToolSearchRequest("rain?", "s", null, null)).toolReferences()).isEmpty();
	}

}
