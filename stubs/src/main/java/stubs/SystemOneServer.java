package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Http.Reply;

/**
 * Stand-in for the System One decision API ({@code POST /v1/decisions}). Each answer is computed
 * from the request by word overlap: a true/false question from how much the state's first field
 * shares with the rest and with the question's TRUE and FALSE texts; a choice or score from how
 * much the state shares with each option or level, its own words left out. {@code POST
 * /fail?status=503&times=2[&retryAfter=1]} makes the next calls fail, so retries can be seen.
 * Start: {@code java stubs.SystemOneServer [port]} (default 8092, or SYSTEMONE_PORT).
 */
public final class SystemOneServer {

	private final AtomicInteger failures = new AtomicInteger();

	private volatile int failStatus;

	private volatile String retryAfter;

	/** Requests answered or refused so far. */
	public final AtomicInteger calls = new AtomicInteger();

	public Http routes() {
		return new Http().route("POST", "/fail", r -> {
			this.failStatus = Integer.parseInt(r.query().getOrDefault("status", "503"));
			this.retryAfter = r.query().get("retryAfter");
			this.failures.set(Integer.parseInt(r.query().getOrDefault("times", "1")));
			return Reply.ok(Map.of("failing", this.failures.get()));
		}).route("POST", "/v1/decisions", r -> {
			this.calls.incrementAndGet();
			if (this.failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				Reply reply = Reply.error(this.failStatus, "told to fail");
				if (this.retryAfter != null) {
					r.exchange().getResponseHeaders().set("Retry-After", this.retryAfter);
				}
				return reply;
			}
			return Reply.ok(decide(r.body()));
		});
	}

	static Map<String, Object> decide(JsonNode request) {
		JsonNode state = request.path("state");
		Map<String, Integer> stateWords = counts(state);
		Map<String, Object> answers = new LinkedHashMap<>();
		request.path("questions").properties().forEach(entry -> {
			JsonNode q = entry.getValue();
			Map<String, Object> answer = new LinkedHashMap<>();
			String type = q.path("type").asText();
			answer.put("type", type);
			switch (type) {
				case "noul" -> {
					double related = relatedness(state);
					double yes = overlap(stateWords, counts(q.at("/criteria/true")));
					double no = overlap(stateWords, counts(q.at("/criteria/false")));
					double p = (related + yes + 0.5) / (related + yes + no + 1.5);
					answer.put("value", p);
					answer.put("confidence", Math.abs(p - 0.5) * 2);
				}
				case "choice" -> {
					Map<String, Double> probabilities = normalized(q.path("options"), state, stateWords, true);
					String best = probabilities.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey();
					answer.put("value", best);
					answer.put("probabilities", probabilities);
					answer.put("confidence", probabilities.get(best));
				}
				case "score" -> {
					Map<String, Double> byIndex = normalized(q.path("levels"), state, stateWords, false);
					String best = byIndex.entrySet().stream().max(Map.Entry.comparingByValue()).orElseThrow().getKey();
					answer.put("value", Integer.parseInt(best));
					answer.put("probabilities", byIndex);
					answer.put("confidence", byIndex.get(best));
				}
				default -> answer.put("detail", "unknown question type");
			}
			answers.put(entry.getKey(), answer);
		});
		int inputTokens = stateWords.values().stream().mapToInt(Integer::intValue).sum();
		return Map.of("requestId", UUID.randomUUID().toString(), "model", request.path("model").asText(), "usage",
				Map.of("input_tokens", inputTokens, "output_tokens", answers.size()), "answers", answers);
	}

	/** Probabilities of options (by name) or levels (by index) from the state's overlap with each. */
	private static Map<String, Double> normalized(JsonNode items, JsonNode state, Map<String, Integer> stateWords,
			boolean named) {
		Map<String, Double> scores = new LinkedHashMap<>();
		if (named) {
			items.properties().forEach(option -> {
				Map<String, Integer> own = counts(option.getValue());
				counts(Http.JSON.getNodeFactory().textNode(option.getKey().replace('_', ' ')))
					.forEach((w, n) -> own.merge(w, n, Integer::sum));
				// an option described inside the state (a catalogue) must not match itself
				Map<String, Integer> rest = state.toString().contains(option.getValue().asText("\0"))
						? minus(stateWords, own) : stateWords;
				scores.put(option.getKey(), 0.1 + overlap(rest, own));
			});
		}
		else {
			for (int i = 0; i < items.size(); i++) {
				scores.put(String.valueOf(i), 0.1 + overlap(stateWords, counts(items.get(i))));
			}
		}
		double total = scores.values().stream().mapToDouble(Double::doubleValue).sum();
		scores.replaceAll((k, v) -> v / total);
		return scores;
	}

	/** How many words the state's first field shares with its other fields. */
	private static double relatedness(JsonNode state) {
		List<JsonNode> parts = new ArrayList<>();
		if (state.isObject()) {
			state.properties().forEach(e -> parts.add(e.getValue()));
		}
		else if (state.path("messages").isArray()) {
			state.path("messages").forEach(parts::add);
		}
		if (parts.size() < 2) {
			return 0;
		}
		Map<String, Integer> rest = new HashMap<>();
		parts.subList(1, parts.size()).forEach(p -> counts(p).forEach((w, n) -> rest.merge(w, n, Integer::sum)));
		return overlap(rest, counts(parts.get(0)));
	}

	private static Map<String, Integer> minus(Map<String, Integer> all, Map<String, Integer> own) {
		Map<String, Integer> rest = new HashMap<>(all);
		own.forEach((w, n) -> rest.computeIfPresent(w, (k, v) -> v - n > 0 ? v - n : null));
		return rest;
	}

	private static double overlap(Map<String, Integer> words, Map<String, Integer> other) {
		return other.keySet().stream().filter(w -> w.length() > 2 && words.containsKey(w)).count();
	}

	static Map<String, Integer> counts(JsonNode node) {
		Map<String, Integer> counts = new HashMap<>();
		for (String word : LlmServer.words(node.isValueNode() ? node.asText() : node.toString())) {
			counts.merge(stem(word.toLowerCase(Locale.ROOT)), 1, Integer::sum);
		}
		return counts;
	}

	private static String stem(String word) {
		return word.length() > 4 && word.endsWith("s") ? word.substring(0, word.length() - 1) : word;
	}

	public HttpServer start(int port) {
		return routes().start(port);
	}

	public static void main(String[] args) {
		int port = Http.port(args, "SYSTEMONE_PORT", 8092);
		new SystemOneServer().start(port);
		System.out.println("System One stand-in listening on http://127.0.0.1:" + port);
	}

}
