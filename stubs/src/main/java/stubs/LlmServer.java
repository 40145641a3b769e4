/*
 * Answers chat, embedding and model-list requests in the OpenAI and Ollama wire formats, plus
 * three plain-text generation paths, computing every reply from the request instead of running a
 * model. A chat goes through answer, which echoes the last user message's words. When any message
 * mentions JSON, answer instead builds an object whose fields come from the prompt's "- name:
 * description" lines, and a model whose name contains "think" gets a <think> prefix. Streamed
 * replies are cut by pieces into parts of at most six characters, each reasoning tag being its own
 * part. They are written as SSE events, NDJSON lines or raw text.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Http.Reply;

/**
 * Stand-in for the chat and embedding model servers: the OpenAI-compatible API
 * ({@code /v1/chat/completions} plain and SSE, {@code /v1/embeddings}, {@code /v1/models}),
 * Ollama's ({@code /api/chat} plain and NDJSON, {@code /api/embed}, {@code /api/tags}) and the InkAI
 * generation paths ({@code /api/v1/generation/chat|paraphrase|translate}, plain text). Every
 * answer is computed from the request: the reply repeats the last user message's words, JSON that
 * a prompt asks for is filled from the prompt's own words, a model whose name contains "think"
 * reasons first in {@code <think>} tags, embeddings are hashed word counts (similar texts score
 * closer), and usage counts words. Start: {@code java stubs.LlmServer [port]} (default 8091, or
 * LLM_PORT).
 */
public final class LlmServer {

	static final int DIMENSIONS = 64;

	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	private static final Pattern FIELD = Pattern.compile("(?m)^\\s*-\\s*([A-Za-z_]+)\\s*:(.*)$");

	private static final List<String> MODELS = List.of("stub-chat", "stub-think", "stub-embed");

	public Http routes() {
		return new Http().route("POST", "/v1/chat/completions", this::openAiChat)
			.route("POST", "/v1/embeddings", r -> openAiEmbeddings(r.body()))
			.route("GET", "/v1/models", r -> Reply.ok(Map.of("object", "list", "data", MODELS.stream()
				.map(id -> Map.of("id", id, "object", "model", "created", 0, "owned_by", "stubs"))
				.toList())))
			.route("POST", "/api/chat", this::ollamaChat)
			.route("POST", "/api/embed", r -> Reply.ok(Map.of("model", r.body().path("model").asText(), "embeddings",
					inputs(r.body().path("input")).stream().map(LlmServer::embed).toList())))
			.route("GET", "/api/tags", r -> Reply.ok(Map.of("models",
					MODELS.stream().map(id -> Map.of("name", id, "model", id)).toList())))
			.route("POST", "/api/v1/generation/(chat|paraphrase|translate)/?", this::inkAi);
	}

	// ---- answers --------------------------------------------------------------------------------

	static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		Matcher m = WORD.matcher(text);
		while (m.find()) {
			words.add(m.group());
		}
		return words;
	}

	static String text(JsonNode content) {
		if (content.isArray()) {
			StringBuilder text = new StringBuilder();
			content.forEach(part -> text.append(part.path("text").asText("")));
			return text.toString();
		}
		return content.asText("");
	}

	/** The reply to a conversation: JSON when the prompt asks for it, else the user's words echoed. */
	static String answer(JsonNode messages, String model) {
		String last = "", all = "";
		for (JsonNode message : messages) {
			String content = text(message.path("content"));
			all += content + "\n";
			if (message.path("role").asText().equals("user")) {
				last = content;
			}
		}
		String reply = all.contains("JSON") ? json(all, last) : "Echo: " + String.join(" ", words(last));
		return model.contains("think") ? "<think>The request has " + words(last).size() + " words.</think>" + reply
				: reply;
	}

	/** A JSON object with the fields a prompt lists as "- name: description", filled from its words. */
	static String json(String prompt, String last) {
		Matcher content = Pattern.compile("(?s)<article_content>(.*?)</article_content>").matcher(prompt);
		List<String> source = words(content.find() ? content.group(1) : last);
		ObjectNode result = Http.JSON.createObjectNode();
		Matcher field = FIELD.matcher(prompt);
		String asked = last.toLowerCase(Locale.ROOT);
		boolean fieldsNamed = words(asked).stream().anyMatch(FIELD_WORDS::contains);
		int i = 0;
		while (field.find()) {
			String name = field.group(1);
			if (fieldsNamed && !asked.contains(name)) {
				continue;
			}
			String word = source.isEmpty() ? name : source.get(i++ % source.size());
			if (field.group(2).contains("数组") || field.group(2).toLowerCase(Locale.ROOT).contains("array")) {
				ArrayNode items = result.putArray(name);
				items.addObject().put("name", "").put("slug", word.toLowerCase(Locale.ROOT)).put("displayName", word);
			}
			else if (name.equals("slug")) {
				result.put(name, String.join("-", source.subList(0, Math.min(3, source.size()))).toLowerCase(Locale.ROOT));
			}
			else {
				result.put(name, String.join(" ", source.subList(0, Math.min(8, source.size()))));
			}
		}
		return result.toString();
	}

	private static final List<String> FIELD_WORDS = List.of("title", "slug", "categories", "tags", "excerpt");

	/** Hashed word counts, normalized: texts sharing words point the same way. */
	static List<Double> embed(String text) {
		double[] vector = new double[DIMENSIONS];
		for (String word : words(text.toLowerCase(Locale.ROOT))) {
			// Unlike a real embedding model, whose vector length and values come from the model,
			// every text here maps to 64 dimensions counting how many of its lower-cased words
			// hash to each slot.
			vector[Math.floorMod(word.hashCode(), DIMENSIONS)] += 1;
		}
		double norm = 0;
		for (double v : vector) {
			norm += v * v;
		}
		List<Double> result = new ArrayList<>();
		for (double v : vector) {
			result.add(norm == 0 ? 0 : v / Math.sqrt(norm));
		}
		return result;
	}

	static List<String> inputs(JsonNode input) {
		List<String> inputs = new ArrayList<>();
		if (input.isArray()) {
			input.forEach(item -> inputs.add(item.asText()));
		}
		else {
			inputs.add(input.asText());
		}
		return inputs;
	}

	/**
	 * The answer in pieces of a few characters, as a streaming model sends it; the reasoning tags
	 * come as pieces of their own, as reasoning models send them.
	 */
	static List<String> pieces(String answer) {
		List<String> pieces = new ArrayList<>();
		for (String part : answer.split("(?=<think>)|(?<=<think>)|(?=</think>)|(?<=</think>)")) {
			int size = part.startsWith("<") && part.endsWith(">") ? part.length() : 6;
			for (int i = 0; i < part.length(); i += size) {
				pieces.add(part.substring(i, Math.min(part.length(), i + size)));
			}
		}
		return pieces;
	}

	// ---- OpenAI-compatible ----------------------------------------------------------------------

	private Reply openAiChat(Http.Request r) {
		JsonNode body = r.body();
		// A missing model falls back to stub-chat, whereas the OpenAI API requires the model field
		// and rejects a request without it.
		String model = body.path("model").asText("stub-chat");
		String answer = answer(body.path("messages"), model);
		// Usage counts words of the serialized messages JSON, keys such as role and content
		// included, not model tokens as the OpenAI API does.
		int promptTokens = words(body.path("messages").toString()).size(), completionTokens = words(answer).size();
		Map<String, Object> usage = Map.of("prompt_tokens", promptTokens, "completion_tokens", completionTokens,
				"total_tokens", promptTokens + completionTokens);
		String id = "chatcmpl-" + UUID.randomUUID();
		long created = System.currentTimeMillis() / 1000;
		// Only model, messages, stream and stream_options are read; options such as max_tokens or
		// temperature, which the OpenAI API applies, have no effect here.
		if (!body.path("stream").asBoolean()) {
			return Reply.ok(Map.of("id", id, "object", "chat.completion", "created", created, "model", model, "choices",
					List.of(Map.of("index", 0, "message", Map.of("role", "assistant", "content", answer),
							"finish_reason", "stop")),
					"usage", usage));
		}
		return Reply.stream("text/event-stream", out -> {
			Consumer<Object> event = chunk -> {
				try {
					out.accept("data: " + Http.JSON.writeValueAsString(chunk) + "\n\n");
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
			};
			List<String> pieces = pieces(answer);
			for (int i = 0; i < pieces.size(); i++) {
				Map<String, Object> delta = i == 0 ? Map.of("role", "assistant", "content", pieces.get(i))
						: Map.of("content", pieces.get(i));
				event.accept(chunk(id, created, model, delta, null));
			}
			event.accept(chunk(id, created, model, Map.of(), "stop"));
			if (body.path("stream_options").path("include_usage").asBoolean()) {
				event.accept(Map.of("id", id, "object", "chat.completion.chunk", "created", created, "model", model,
						"choices", List.of(), "usage", usage));
			}
			out.accept("data: [DONE]\n\n");
		});
	}

	private static Map<String, Object> chunk(String id, long created, String model, Map<String, Object> delta,
			String finishReason) {
		Map<String, Object> choice = new LinkedHashMap<>();
		choice.put("index", 0);
		choice.put("delta", delta);
		choice.put("finish_reason", finishReason);
		return Map.of("id", id, "object", "chat.completion.chunk", "created", created, "model", model, "choices",
				List.of(choice));
	}

	private Reply openAiEmbeddings(JsonNode body) {
		List<String> inputs = inputs(body.path("input"));
		List<Map<String, Object>> data = new ArrayList<>();
		int tokens = 0;
		for (int i = 0; i < inputs.size(); i++) {
			data.add(Map.of("object", "embedding", "index", i, "embedding", embed(inputs.get(i))));
			tokens += words(inputs.get(i)).size();
		}
		return Reply.ok(Map.of("object", "list", "data", data, "model", body.path("model").asText("stub-embed"),
				"usage", Map.of("prompt_tokens", tokens, "total_tokens", tokens)));
	}

	// ---- Ollama ----------------------------------------------------------------------------------

	private Reply ollamaChat(Http.Request r) {
		JsonNode body = r.body();
		String model = body.path("model").asText("stub-chat");
		String answer = answer(body.path("messages"), model);
		Map<String, Object> done = new LinkedHashMap<>();
		done.put("model", model);
		done.put("created_at", java.time.Instant.now().toString());
		done.put("message", Map.of("role", "assistant", "content", body.path("stream").asBoolean(true) ? "" : answer));
		done.put("done", true);
		done.put("done_reason", "stop");
		done.put("prompt_eval_count", words(body.path("messages").toString()).size());
		done.put("eval_count", words(answer).size());
		if (!body.path("stream").asBoolean(true)) {
			return Reply.ok(done);
		}
		return Reply.stream("application/x-ndjson", out -> {
			try {
				for (String piece : pieces(answer)) {
					out.accept(Http.JSON.writeValueAsString(Map.of("model", model, "created_at",
							java.time.Instant.now().toString(), "message", Map.of("role", "assistant", "content", piece),
							"done", false)) + "\n");
				}
				out.accept(Http.JSON.writeValueAsString(done) + "\n");
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	// ---- InkAI -----------------------------------------------------------------------------------

	private Reply inkAi(Http.Request r) {
		String kind = r.group(1);
		JsonNode body = r.body();
		String answer = switch (kind) {
			case "chat" -> answer(Http.JSON.createArrayNode()
				.add(Http.JSON.createObjectNode().put("role", "system").put("content", body.path("system").asText()))
				.add(Http.JSON.createObjectNode().put("role", "user").put("content", body.path("content").asText())), "");
			case "paraphrase" -> kind + " (" + body.path("task").asText() + "): "
					+ String.join(" ", words(body.path("content").asText()).reversed());
			default -> kind + " to " + body.path("targetLanguage").asText() + ": "
					+ String.join(" ", words(body.path("content").asText()));
		};
		return Reply.stream("text/plain; charset=utf-8", out -> pieces(answer).forEach(out));
	}

	public HttpServer start(int port) {
		return routes().start(port);
	}

	public static void main(String[] args) {
		int port = Http.port(args, "LLM_PORT", 8091);
		new LlmServer().start(port);
		System.out.println("Model server stand-in listening on http://127.0.0.1:" + port);
	}

}
