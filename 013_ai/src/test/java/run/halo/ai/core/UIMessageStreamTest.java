/*
 * Checks both directions between chat output and UI messages. Model pieces built by piece are
 * merged into a DefaultUIMessageStream, and the emitted chunk types are compared with the expected
 * order, where think tags set reasoning apart from answer text. A user message parsed from JSON is
 * turned into chat messages by DefaultConvertToMessages, to see that its text and file parts are
 * kept.
 */
package run.halo.ai.core;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatGenerationMetadata;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.ai.core.chunk.MessageChunk;
import run.halo.ai.core.chunk.reasoning.ReasoningDeltaMessageChunk;
import run.halo.ai.core.chunk.text.TextDeltaMessageChunk;
import run.halo.ai.core.ui.FileUIPart;
import run.halo.ai.core.ui.TextUIPart;
import run.halo.ai.core.ui.UIMessage;
import run.halo.app.infra.utils.JsonUtils;

import static org.assertj.core.api.Assertions.assertThat;

class UIMessageStreamTest {

	/**
	 * Wraps one text piece and an optional finish reason in a client response with a single
	 * generation.
	 */
	static ChatClientResponse piece(String text, String finishReason) {
		var metadata = ChatGenerationMetadata.builder().finishReason(finishReason).build();
		return ChatClientResponse.builder()
			.chatResponse(new ChatResponse(List.of(new Generation(new AssistantMessage(text), metadata))))
			.build();
	}

	static List<MessageChunk> chunks(DefaultUIMessageStream stream) {
		return stream.getMessageChunks().collectList().block();
	}

	@Test
	void streamedReasoningAndTextBecomeTheirOwnBlocks() {
		var stream = new DefaultUIMessageStream();
		// Each tag arrives as its own piece, so the reasoning state has to carry across pieces.
		stream.merge(Flux.just(piece("<think>", null), piece("weighing", null), piece("</think>", null),
				piece("Hello", null), piece(" there", "stop")));
		List<MessageChunk> chunks = chunks(stream);
		assertThat(chunks).extracting(MessageChunk::getType).containsExactly("start", "reasoning-start",
				"reasoning-delta", "reasoning-end", "text-start", "text-delta", "text-delta", "text-end", "finish");
		assertThat(((ReasoningDeltaMessageChunk) chunks.get(2)).getDelta()).isEqualTo("weighing");

		// An answer cut off with finish reason length still closes its text block and finishes.
		var cut = new DefaultUIMessageStream();
		cut.merge(Flux.just(piece("Hello", null), piece(" th", "length")));
		assertThat(chunks(cut)).extracting(MessageChunk::getType).containsExactly("start", "text-start", "text-delta",
				"text-delta", "text-end", "finish");
	}

	@Test
	void aWholeAnswerSplitsItsThinkBlockAndStartsWithAFreshId() {
		var stream = new DefaultUIMessageStream();
		// Reasoning and answer arriving together in one piece must still split into two blocks.
		stream.merge(Mono.just(piece("<think> plan </think>Answer", "stop")));
		List<MessageChunk> chunks = chunks(stream);
		assertThat(chunks).extracting(MessageChunk::getType).containsExactly("start", "reasoning-start",
				"reasoning-delta", "reasoning-end", "text-start", "text-delta", "text-end", "finish");
		// Spaces inside the think tags are trimmed, so " plan " is delivered as plan.
		assertThat(((ReasoningDeltaMessageChunk) chunks.get(2)).getDelta()).isEqualTo("plan");
		assertThat(((TextDeltaMessageChunk) chunks.get(5)).getDelta()).isEqualTo("Answer");

		var other = new DefaultUIMessageStream();
		other.merge(Mono.just(piece("x", "stop")));
		// The start chunks of two streams must serialize differently, since each carries a new
		// message id.
		assertThat(JsonUtils.objectToJson(chunks(other).get(0))).isNotEqualTo(JsonUtils.objectToJson(chunks.get(0)));
	}

	@Test
	void uiMessagesBecomeChatMessagesWithTheirFiles() {
		// Three text parts, a file part and a custom data part, parsed into typed parts.
		UIMessage<Map<String, String>> user = JsonUtils.jsonToObject("""
				{"role":"user","parts":[{"type":"text","text":"look at this"},
				 {"type":"file","url":"http://127.0.0.1/cat.png","mediaType":"image/png"},
				 {"type":"data-note","data":{"k":1}},{"type":"text","text":" and this"},{"type":"text","text":" and this"}]}""",
				UIMessage.class);
		assertThat(user.getParts().get(0)).isInstanceOf(TextUIPart.class);
		assertThat(user.getParts().get(1)).isInstanceOf(FileUIPart.class);
		// A type outside the known ones keeps its type name instead of failing to parse.
		assertThat(user.getParts().get(2).getType()).isEqualTo("data-note");
		var messages = new DefaultConvertToMessages().convert(List.of(user));
		assertThat(messages.get(0)).isInstanceOfSatisfying(UserMessage.class, message -> {
			// Text parts join in order with no separator, so both identical " and this" parts
			// appear, and the data part adds no text.
			assertThat(message.getText()).isEqualTo("look at this and this and this");
			// The file part becomes media carrying its mime type.
			assertThat(message.getMedia().get(0).getMimeType().toString()).isEqualTo("image/png");
		});
	}

}
