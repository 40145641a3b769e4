/*
 * Converts between Spring AI decision types and the System One wire model, in both directions.
 * state() turns a prompt's input into JSON. Text input becomes one string, fields are copied in
 * order with part-valued fields flattened to text, and a conversation becomes a "messages" list of
 * role, content, tool-call and tool-result entries. questions() and question() rebuild each
 * yes/no, choice or score question through the wire builders, keyed by answer name. response()
 * wraps the reply's metadata and usage, converts each answer and spreads sparse score
 * probabilities into a dense list. A media part anywhere in the input stops the mapping with an
 * exception.
 */
package org.springframework.ai.systemone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.part.MediaPart;
import org.springframework.ai.chat.messages.part.MessagePart;
import org.springframework.ai.chat.messages.part.TextPart;
import org.springframework.ai.chat.messages.part.ToolCallPart;
import org.springframework.ai.chat.messages.part.ToolResultPart;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.DecisionResponseMetadata;
import org.springframework.ai.decision.answer.DecisionAnswer;
import org.springframework.ai.decision.answer.YesNoAnswer;
import org.springframework.ai.decision.input.ConversationInput;
import org.springframework.ai.decision.input.DecisionInput;
import org.springframework.ai.decision.input.FieldsInput;
import org.springframework.ai.decision.input.TextInput;
import org.springframework.ai.decision.question.ChoiceQuestion;
import org.springframework.ai.decision.question.DecisionQuestion;
import org.springframework.ai.decision.question.ScoreLevel;
import org.springframework.ai.decision.question.ScoreQuestion;
import org.springframework.ai.decision.question.YesNoQuestion;
import org.springframework.ai.systemone.api.JsonContent;
import org.springframework.ai.systemone.api.question.Choice;
import org.springframework.ai.systemone.api.question.Noul;
import org.springframework.ai.systemone.api.question.Question;
import org.springframework.ai.systemone.api.question.Score;
import org.springframework.ai.systemone.api.response.Answer;
import org.springframework.ai.systemone.api.response.ChoiceAnswer;
import org.springframework.ai.systemone.api.response.NoulAnswer;
import org.springframework.ai.systemone.api.response.ScoreAnswer;
import org.springframework.ai.systemone.api.response.SystemOneResponse;
import org.springframework.ai.systemone.api.response.Usage;
import org.springframework.ai.util.JsonHelper;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Maps between the Spring AI decision model types and the System One wire model.
 */
public final class SystemOneDecisionMapper {

	/**
	 * Key of the single top-level field that wraps a conversation's message list in the state
	 * JSON; package-visible so other classes in the package can use the same key.
	 */
	static final String MESSAGES_FIELD = "messages";

	/**
	 * Shared helper, used only to parse tool-call arguments that look like JSON objects.
	 */
	private static final JsonHelper JSON = new JsonHelper();

	/**
	 * Static-only utility, so the constructor is private.
	 */
	private SystemOneDecisionMapper() {
	}

	/**
	 * Maps the given decision input to the JSON State System One decides about.
	 * @param input the decision input
	 * @return the JSON content of the state
	 */
	public static JsonContent state(DecisionInput input) {
		// Text input becomes a single JSON string, made of all its text parts joined without a
		// separator.
		if (input instanceof TextInput textInput) {
			return JsonContent.of(text(textInput.getParts(), "the input"));
		}
		if (input instanceof FieldsInput fieldsInput) {
			// LinkedHashMap keeps the fields in the input's iteration order, and a null field
			// value stays as an entry with a null value.
			Map<String, @Nullable Object> state = new LinkedHashMap<>();
			fieldsInput.getFields().forEach((name, value) -> state.put(name, fieldValue(name, value)));
			return JsonContent.of(state);
		}
		if (input instanceof ConversationInput conversationInput) {
			List<Map<String, Object>> messages = new ArrayList<>();
			for (Message message : conversationInput.getMessages()) {
				Map<String, Object> entry = message(message);
				// message() returns null for messages with nothing to map, and those are dropped,
				// so the list can be shorter than the conversation.
				if (entry != null) {
					messages.add(entry);
				}
			}
			return JsonContent.object(MESSAGES_FIELD, messages);
		}
		// Reached for any DecisionInput subtype other than the three handled above.
		throw new IllegalStateException("Unexpected decision input of type " + input.getClass().getName());
	}

	/**
	 * Turns part-valued fields into plain strings so the state holds JSON-friendly values. A
	 * single part, or a list that FieldsInput.isPartList accepts, is joined like text input; any
	 * other value passes through unchanged. For example, a field "title" holding one TextPart "Hi"
	 * becomes "Hi".
	 */
	private static @Nullable Object fieldValue(String name, @Nullable Object value) {
		if (value instanceof MessagePart part) {
			return text(List.of(part), "field '" + name + "'");
		}
		// The cast of each element relies on isPartList having accepted the list first.
		if (value instanceof List<?> list && FieldsInput.isPartList(list)) {
			return text(list.stream().map(MessagePart.class::cast).toList(), "field '" + name + "'");
		}
		return value;
	}

	/**
	 * Concatenates text parts in order with no separator: parts "ab" and "cd" give "abcd", and an
	 * empty list gives "". The what argument only names the source in error messages. A media
	 * part, or any other non-text part, aborts with IllegalArgumentException.
	 */
	private static String text(List<? extends MessagePart> parts, String what) {
		StringBuilder text = new StringBuilder();
		for (MessagePart part : parts) {
			if (part instanceof TextPart textPart) {
				text.append(textPart.text());
			}
			else if (part instanceof MediaPart) {
				throw new IllegalArgumentException(
						"System One decides about text: " + what + " carries media, which is not supported");
			}
			else {
				throw new IllegalArgumentException("Unsupported decision input part " + part.getClass().getSimpleName()
						+ " in " + what + ": System One accepts text parts");
			}
		}
		return text.toString();
	}

	/**
	 * Builds one message entry: the role comes from the message type's value, text parts are
	 * joined into content, and tool calls and results become ordered maps. Parts other than text,
	 * media, tool calls and tool results are ignored here rather than rejected.
	 */
	private static @Nullable Map<String, Object> message(Message message) {
		String role = message.getMessageType().getValue();
		StringBuilder content = new StringBuilder();
		List<Map<String, @Nullable Object>> toolCalls = new ArrayList<>();
		List<Map<String, @Nullable Object>> toolResults = new ArrayList<>();
		for (MessagePart part : ConversationInput.parts(message)) {
			if (part instanceof TextPart textPart) {
				content.append(textPart.text());
			}
			else if (part instanceof MediaPart) {
				throw new IllegalArgumentException(
						"System One decides about text: a " + role + " message carries media, which is not supported");
			}
			else if (part instanceof ToolCallPart toolCallPart) {
				Map<String, @Nullable Object> call = new LinkedHashMap<>();
				call.put("id", toolCallPart.toolCall().id());
				call.put("name", toolCallPart.toolCall().name());
				// Arguments go through arguments() so that a JSON-object string is nested as a map
				// instead of being sent as an escaped string.
				call.put("arguments", arguments(toolCallPart.toolCall().arguments()));
				toolCalls.add(call);
			}
			else if (part instanceof ToolResultPart toolResultPart) {
				Map<String, @Nullable Object> result = new LinkedHashMap<>();
				result.put("id", toolResultPart.id());
				result.put("name", toolResultPart.name());
				// Tool result content must itself be text; text() rejects media or other parts
				// inside a result.
				result.put("result", text(toolResultPart.content(), "a tool result"));
				// The error flag is written only when set, so successful results carry no "error"
				// key at all.
				if (toolResultPart.isError()) {
					result.put("error", true);
				}
				toolResults.add(result);
			}
		}
		// messages with neither text, tool calls nor tool results are skipped
		boolean hasContent = StringUtils.hasText(content);
		// StringUtils.hasText needs at least one non-whitespace character, so whitespace-only text
		// counts as empty. A message of "  " with no tool parts therefore yields null.
		if (!hasContent && toolCalls.isEmpty() && toolResults.isEmpty()) {
			return null;
		}
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("role", role);
		// When a message has only tool parts, content is omitted rather than sent as an empty
		// string.
		if (hasContent) {
			entry.put("content", content.toString());
		}
		if (!toolCalls.isEmpty()) {
			entry.put("tool_calls", toolCalls);
		}
		if (!toolResults.isEmpty()) {
			entry.put("tool_results", toolResults);
		}
		return entry;
	}

	/**
	 * Only strings that start with "{" after trimming are handed to JsonHelper.fromJsonToMap.
	 * Null, arrays such as "[1]" and plain strings are returned as given.
	 */
	private static @Nullable Object arguments(@Nullable String arguments) {
		if (arguments == null || !arguments.trim().startsWith("{")) {
			return arguments;
		}
		try {
			return JSON.fromJsonToMap(arguments);
		}
		catch (RuntimeException ex) {
			return arguments;
		}
	}

	/**
	 * Maps the questions of the given decision prompt to the System One questions, keyed
	 * by the name of their answers.
	 * @param prompt the decision prompt
	 * @return the System One questions by answer name
	 */
	public static Map<String, Question> questions(DecisionPrompt prompt) {
		// An ordered map keeps the questions in the prompt's order, and the prompt's names become
		// the keys under which answers come back.
		Map<String, Question> questions = new LinkedHashMap<>();
		prompt.getQuestions().forEach((name, question) -> questions.put(name, question(name, question)));
		return questions;
	}

	/**
	 * Maps the given decision question to its System One counterpart.
	 * @param name the name of the question's future answer
	 * @param question the Spring AI decision question
	 * @return the System One question
	 */
	public static Question question(String name, DecisionQuestion question) {
		// A yes/no question becomes a Noul, and its yes and no descriptions are set only when
		// present.
		if (question instanceof YesNoQuestion yesNo) {
			Noul.Builder builder = Noul.builder().instructions(yesNo.getText());
			if (yesNo.getWhenYes() != null) {
				builder.whenTrue(yesNo.getWhenYes());
			}
			if (yesNo.getWhenNo() != null) {
				builder.whenFalse(yesNo.getWhenNo());
			}
			return builder.build();
		}
		if (question instanceof ChoiceQuestion choice) {
			Choice.Builder builder = Choice.builder().instructions(choice.getText());
			// Options keep their order, and an option with a null description is added by name
			// only.
			choice.getOptions().forEach((option, description) -> {
				if (description != null) {
					builder.option(option, description);
				}
				else {
					builder.option(option);
				}
			});
			return builder.build();
		}
		if (question instanceof ScoreQuestion score) {
			Score.Builder builder = Score.builder().instructions(score.getText());
			// Levels are added in list order, so a level's position is its index. answer() uses
			// that same index to place score probabilities.
			for (ScoreLevel level : score.getLevels()) {
				if (level.getDescription() != null) {
					// A described level is sent as an object with label and description; otherwise
					// it is sent as the bare label string.
					builder.level(JsonContent.object("label", level.getLabel(), "description", level.getDescription()));
				}
				else {
					builder.level(level.getLabel());
				}
			}
			return builder.build();
		}
		// Any other DecisionQuestion subtype fails here, and the message names the question so the
		// failing entry can be found.
		throw new IllegalStateException(
				"Unexpected decision question '" + name + "' of type " + question.getClass().getName());
	}

	/**
	 * Maps the System One response to the Spring AI decision response.
	 * @param prompt the decision prompt the response answers
	 * @param response the System One response
	 * @return the Spring AI decision response
	 */
	public static DecisionResponse response(DecisionPrompt prompt, SystemOneResponse response) {
		// The metadata carries the request id, model and token usage that System One reports.
		DecisionResponse.Builder builder = DecisionResponse.builder(prompt)
			.metadata(DecisionResponseMetadata.builder()
				.id(response.requestId())
				.model(response.model())
				.usage(usage(response.usage()))
				.build());
		// Iteration follows the response's answer names. Each answer is paired with the prompt's
		// question of the same name, which is null when the prompt has no such question.
		response.answers()
			.forEach((name, answer) -> builder.answer(name,
					answer(name, answer, prompt.getQuestions().get(name))));
		return builder.build();
	}

	// the number of levels the reported probabilities cover
	private static int reportedLevels(ScoreAnswer score) {
		// Highest reported level index plus one: probabilities for levels {0, 3} give 4, and no
		// probabilities give 0.
		return score.probabilities().keySet().stream().mapToInt(level -> level + 1).max().orElse(0);
	}

	/**
	 * Keeps the wire usage object as the native usage alongside the input, output and total token
	 * counts.
	 */
	private static DefaultUsage usage(Usage usage) {
		return new DefaultUsage(usage.inputTokens(), usage.outputTokens(), usage.totalTokens(), usage);
	}

	/**
	 * Converts one wire answer; the question is consulted only for score answers.
	 */
	private static DecisionAnswer answer(String name, Answer answer, @Nullable DecisionQuestion question) {
		if (answer instanceof NoulAnswer noul) {
			// The Noul answer's value becomes the yes probability.
			return YesNoAnswer.builder().probability(noul.value()).build();
		}
		if (answer instanceof ChoiceAnswer choice) {
			// Value, probabilities and confidence are copied unchanged; the fully qualified name
			// keeps this builder apart from the imported wire ChoiceAnswer.
			return org.springframework.ai.decision.answer.ChoiceAnswer.builder()
				.value(choice.value())
				.probabilities(choice.probabilities())
				.confidence(choice.confidence())
				.build();
		}
		if (answer instanceof ScoreAnswer score) {
			// size the list from the question's levels when known, else from the levels
			// the answer reports
			int levels = question instanceof ScoreQuestion scoreQuestion ? scoreQuestion.getLevels().size()
					: Math.max(score.maxLevel() + 1, reportedLevels(score));
			List<Double> probabilities = new ArrayList<>();
			// Reported probabilities become a dense list of levels entries, with 0.0 for levels
			// not reported. For example, 4 levels and {1: 0.7, 2: 0.3} give [0.0, 0.7, 0.3, 0.0].
			// With no probabilities the list stays empty rather than all zeros.
			if (!score.probabilities().isEmpty()) {
				probabilities.addAll(Collections.nCopies(levels, 0.0));
				score.probabilities()
					.forEach((level, probability) -> {
						// A level outside 0 to levels-1 raises IllegalStateException naming the
						// question. This can happen when the question defines fewer levels than
						// the answer reports.
						Assert.state(level >= 0 && level < levels,
								() -> "The answer to question '" + name + "' reports a probability for level " + level
										+ " of " + levels);
						probabilities.set(level, probability);
					});
			}
			return org.springframework.ai.decision.answer.ScoreAnswer.builder()
				.value(score.value())
				.probabilities(probabilities)
				.confidence(score.confidence())
				.build();
		}
		// Reached for wire answer types other than the Noul, choice and score answers.
		throw new IllegalStateException("Unsupported answer type for question '" + name + "': " + answer);
	}

}
