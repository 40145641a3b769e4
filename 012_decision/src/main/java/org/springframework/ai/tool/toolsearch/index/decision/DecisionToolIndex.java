package org.springframework.ai.tool.toolsearch.index.decision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jspecify.annotations.Nullable;
import org.springframework.ai.decision.DecisionModel;
import org.springframework.ai.decision.DecisionOptions;
import org.springframework.ai.decision.DecisionPrompt;
import org.springframework.ai.decision.DecisionResponse;
import org.springframework.ai.decision.answer.ChoiceAnswer;
import org.springframework.ai.decision.answer.YesNoAnswer;
import org.springframework.ai.decision.question.ChoiceQuestion;
import org.springframework.ai.decision.question.YesNoQuestion;
import org.springframework.ai.tool.toolsearch.ToolIndex;
import org.springframework.ai.tool.toolsearch.ToolReference;
import org.springframework.ai.tool.toolsearch.ToolSearchRequest;
import org.springframework.ai.tool.toolsearch.ToolSearchResponse;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * A {@link ToolIndex} that judges tool relevance by asking questions of a
 * {@link DecisionModel}.
 *
 * <p>The model only sees the request and each tool's name and summary. With several
 * candidate tools, one call asks both whether any tool applies and which tool serves
 * the request best; with a single candidate, one call asks whether that tool serves the
 * request.
 *
 * <p>For example:
 * <pre>{@code
 * ToolIndex index = DecisionToolIndex.builder(decisionModel)
 *     .applicabilityThreshold(0.6)
 *     .build();
 * }</pre>
 *
 * @see DecisionModel
 */
public final class DecisionToolIndex implements ToolIndex {

	/** Name of the choice question that picks the best available tool. */
	public static final String SELECTION_QUESTION = "best_tool";

	/** Name of the yes/no question that judges whether any available tool applies. */
	public static final String APPLICABILITY_QUESTION = "any_tool_applies";

	/** Field name of the user request. */
	public static final String REQUEST_FIELD = "user_request";

	/** Field name of the available tool catalogue. */
	public static final String TOOLS_FIELD = "available_tools";

	/** Field name carrying the one tool the judgment concerns. */
	public static final String TOOL_FIELD = "tool";

	private static final int DEFAULT_MAX_RESULTS = 10;

	private static final Log logger = LogFactory.getLog(DecisionToolIndex.class);

	/**
	 * Asks whether some listed tool performs what the {@link #REQUEST_FIELD} needs,
	 * rather than merely sharing its subject.
	 */
	private static final YesNoQuestion ANY_TOOL_APPLIES = YesNoQuestion.builder()
		.text("Does any tool listed in `" + TOOLS_FIELD + "` do what the `" + REQUEST_FIELD
				+ "` needs? Judge whether some listed tool performs the action the request calls for."
				+ " A request that is merely about a similar subject is not the same as one a listed"
				+ " tool can carry out.")
		.whenYes("Some tool in the list performs what the request asks for")
		.whenNo("The request needs an action that no tool in the list performs, or needs no tool at all")
		.build();

	/**
	 * Asks whether the {@link #TOOL_FIELD single tool} serves the request; used when
	 * only one candidate tool is left.
	 */
	private static final YesNoQuestion THE_TOOL_APPLIES = YesNoQuestion.builder()
		.text("Does the `" + TOOL_FIELD + "` serve the `" + REQUEST_FIELD + "`?")
		.whenYes("The tool does what the request needs")
		.whenNo("The request needs something this tool does not do")
		.build();

	private final DecisionModel decisionModel;

	private final double applicabilityThreshold;

	private final double minimumRelevance;

	private final @Nullable DecisionOptions options;

	/** Per-session tool index: toolName → {@link ToolReference}. */
	private final Map<String, Map<String, ToolReference>> sessions = new ConcurrentHashMap<>();

	private DecisionToolIndex(DecisionModel decisionModel, double applicabilityThreshold, double minimumRelevance,
			@Nullable DecisionOptions options) {
		this.decisionModel = decisionModel;
		this.applicabilityThreshold = applicabilityThreshold;
		this.minimumRelevance = minimumRelevance;
		this.options = options;
	}

	@Override
	public void indexTool(String sessionId, ToolReference toolReference) {
		Assert.hasText(sessionId, "sessionId must not be empty");
		Assert.notNull(toolReference, "toolReference must not be null");
		Assert.hasText(toolReference.toolName(), "toolReference must name a tool");
		Assert.notNull(toolReference.summary(), "toolReference must have a summary");

		// compute runs atomically per key, so two threads indexing the first tools of a session
		// share one map instead of one replacing the other.
		this.sessions.compute(sessionId, (id, tools) -> {
			// Insertion order fixes the order of the options and catalogue entries the model sees.
			// Indexing a name again replaces its reference but keeps its first position. The map
			// is synchronized because searches copy its values while indexing may run.
			Map<String, ToolReference> session = tools != null ? tools : Collections.synchronizedMap(new LinkedHashMap<>());
			session.put(toolReference.toolName(), toolReference);
			return session;
		});
	}

	@Override
	public void clearIndex(String sessionId) {
		Assert.hasText(sessionId, "sessionId must not be empty");
		// Drops every tool of the session at once; a later search for it finds nothing until tools
		// are indexed again.
		this.sessions.remove(sessionId);
	}

	/**
	 * Ranks the session's tools against the query and reports the matches together with
	 * the search time.
	 */
	@Override
	public ToolSearchResponse search(ToolSearchRequest toolSearchRequest) {
		Assert.notNull(toolSearchRequest, "toolSearchRequest must not be null");

		// The measured time includes the decision model calls.
		long start = System.currentTimeMillis();
		List<ToolReference> matches = matches(toolSearchRequest);

		return ToolSearchResponse.builder()
			.toolReferences(matches)
			.totalMatches(matches.size())
			.searchMetadata(ToolSearchResponse.SearchMetadata.builder()
				.searchType(getClass().getSimpleName())
				.query(toolSearchRequest.query())
				.searchTimeMs(System.currentTimeMillis() - start)
				.build())
			.build();
	}

	/**
	 * Judges whether any tool applies before ranking the candidates; with only one
	 * candidate left, asks whether that tool serves the request instead.
	 */
	private List<ToolReference> matches(ToolSearchRequest toolSearchRequest) {
		List<ToolReference> candidates = candidates(toolSearchRequest);
		if (candidates.isEmpty()) {
			return List.of();
		}
		// A choice among one option can only name that option, so only the yes/no judgment carries
		// information; this path makes one call with the single-tool question instead.
		if (candidates.size() == 1) {
			return singleCandidate(toolSearchRequest, candidates.get(0));
		}

		DecisionResponse response = select(toolSearchRequest, candidates);
		// A refusal of either question yields no tools.
		if (response.isRefused(APPLICABILITY_QUESTION) || response.isRefused(SELECTION_QUESTION)) {
			logRefusal("pick a tool", toolSearchRequest);
			return List.of();
		}
		// Gates the whole ranking: below the threshold no tool is returned, however the choice
		// answer ranks them.
		if (!applies(response.getYesNo(APPLICABILITY_QUESTION), toolSearchRequest)) {
			return List.of();
		}
		ChoiceAnswer bestToolAnswer = response.getChoice(SELECTION_QUESTION);

		// Maps the names in the answer back to candidates; a name the model returns that is not a
		// candidate is skipped below.
		Map<String, ToolReference> byName = new LinkedHashMap<>();
		candidates.forEach(candidate -> byName.put(candidate.toolName(), candidate));

		List<ToolReference> matches = new ArrayList<>();
		int limit = limit(toolSearchRequest);
		for (String name : ranking(bestToolAnswer)) {
			// Checked before adding, so at most limit tools come back; with limit 2 and ranking
			// [a, b, c] the result is a and b.
			if (matches.size() >= limit) {
				break;
			}
			ToolReference reference = byName.get(name);
			if (reference != null) {
				// The relevance score is the option's probability, or 0.0 when the answer gives
				// none, so a chosen tool of unknown probability is returned with score 0.0.
				matches.add(scored(reference, probability(bestToolAnswer, name)));
			}
		}
		return matches;
	}

	/** Asks which available tool best serves the request. */
	private DecisionResponse select(ToolSearchRequest toolSearchRequest, List<ToolReference> candidates) {
		ChoiceQuestion.Builder selection = ChoiceQuestion.builder()
			.text("Which of these tools best serves the `" + REQUEST_FIELD + "`?");
		for (ToolReference candidate : candidates) {
			selection.option(candidate.toolName(), describe(candidate));
		}

		// Ordered so the request comes before the catalogue in the prompt fields.
		Map<String, @Nullable Object> fields = new LinkedHashMap<>();
		fields.put(REQUEST_FIELD, toolSearchRequest.query());
		fields.put(TOOLS_FIELD, catalogue(candidates));

		// Both questions go in one call, so a single round trip answers both whether a tool
		// applies and which one.
		return this.decisionModel.call(DecisionPrompt.builder()
			.fields(fields)
			.question(SELECTION_QUESTION, selection.build())
			.question(APPLICABILITY_QUESTION, ANY_TOOL_APPLIES)
			.options(this.options)
			.build());
	}

	/**
	 * Judges whether the applicability answer clears the {@link
	 * Builder#applicabilityThreshold(double) applicability threshold}.
	 */
	private boolean applies(YesNoAnswer applicability, ToolSearchRequest toolSearchRequest) {
		if (applicability.isYes(this.applicabilityThreshold)) {
			return true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("No tool applies to '" + toolSearchRequest.query() + "' (applicability "
					+ applicability.getProbability() + " < " + this.applicabilityThreshold + ")");
		}
		return false;
	}

	/**
	 * The chosen tool first, unless its probability is known and below the
	 * {@link Builder#minimumRelevance(double) minimum relevance}, followed by the other
	 * ranked options whose probability is positive and reaches the minimum relevance.
	 */
	private List<String> ranking(ChoiceAnswer bestToolAnswer) {
		List<String> ranking = new ArrayList<>();
		Double chosenProbability = bestToolAnswer.getProbability();
		// An unknown probability keeps the model's own pick rather than dropping it.
		if (chosenProbability == null || chosenProbability >= this.minimumRelevance) {
			ranking.add(bestToolAnswer.getValue());
		}
		for (String name : bestToolAnswer.getRankedOptions()) {
			double probability = probability(bestToolAnswer, name);
			// The chosen tool is skipped so it is not listed twice. The probability > 0.0 test
			// drops options without a probability even at the default minimum of 0.0. Example:
			// minimum 0.2, choice a, ranked a 0.5, b 0.3, c 0.1, d none gives [a, b].
			if (!name.equals(bestToolAnswer.getValue()) && probability > 0.0 && probability >= this.minimumRelevance) {
				ranking.add(name);
			}
		}
		return ranking;
	}

	/** One tool left in the session, judged whether it performs the request. */
	private List<ToolReference> singleCandidate(ToolSearchRequest toolSearchRequest, ToolReference only) {
		Map<String, @Nullable Object> fields = new LinkedHashMap<>();
		fields.put(REQUEST_FIELD, toolSearchRequest.query());
		fields.put(TOOL_FIELD, entry(only));
		DecisionResponse response = this.decisionModel.call(DecisionPrompt.builder()
			.fields(fields)
			.question(APPLICABILITY_QUESTION, THE_TOOL_APPLIES)
			.options(this.options)
			.build());
		if (response.isRefused(APPLICABILITY_QUESTION)) {
			logRefusal("judge the only tool", toolSearchRequest);
			return List.of();
		}
		YesNoAnswer applicability = response.getYesNo(APPLICABILITY_QUESTION);
		// Like the ranked tools, the lone tool must also reach the minimum relevance.
		if (!applies(applicability, toolSearchRequest) || !applicability.isYes(this.minimumRelevance)) {
			return List.of();
		}
		// The lone tool's relevance score is the probability of the yes answer.
		return List.of(scored(only, applicability.getProbability()));
	}

	private static void logRefusal(String task, ToolSearchRequest toolSearchRequest) {
		logger.warn("The decision model refused to " + task + ", so the tool search returns no tools");
		if (logger.isDebugEnabled()) {
			logger.debug("Refused tool search query: '" + toolSearchRequest.query() + "'");
		}
	}

	/**
	 * The session's tools, narrowed by the category filter when the filter matches at
	 * least one of them; a filter that matches no indexed tool is ignored.
	 */
	private List<ToolReference> candidates(ToolSearchRequest toolSearchRequest) {
		String sessionId = toolSearchRequest.sessionId();
		// Unlike indexTool, a missing session id is no error here; the search just finds nothing.
		if (!StringUtils.hasText(sessionId)) {
			logger.warn("No sessionId provided in ToolSearchRequest, returning empty results");
			return List.of();
		}

		Map<String, ToolReference> session = this.sessions.get(sessionId);
		if (session == null || session.isEmpty()) {
			return List.of();
		}

		List<ToolReference> candidates;
		// Iterating the values of a synchronized map needs the map's own lock. Copying them lets
		// the model calls run without holding it.
		synchronized (session) {
			candidates = new ArrayList<>(session.values());
		}

		String category = toolSearchRequest.categoryFilter();
		if (StringUtils.hasText(category)) {
			List<ToolReference> inCategory = candidates.stream()
				.filter(candidate -> matchesCategory(candidate, category))
				.toList();
			// A filter that matches nothing falls back to all tools, so an unknown category does
			// not hide every tool.
			if (!inCategory.isEmpty()) {
				return inCategory;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring category '" + category + "', which matches no indexed tool");
			}
		}
		return candidates;
	}

	private static boolean matchesCategory(ToolReference candidate, String category) {
		// Case-insensitive substring match on name or summary. Locale.ROOT keeps the result
		// independent of the default locale. "WEATHER" matches a tool named get_weather.
		String term = category.toLowerCase(Locale.ROOT);
		return candidate.toolName().toLowerCase(Locale.ROOT).contains(term)
				|| candidate.summary().toLowerCase(Locale.ROOT).contains(term);
	}

	/** The probability of an answer value, {@code 0.0} when absent. */
	private static double probability(ChoiceAnswer answer, String option) {
		Double probability = answer.getProbability(option);
		return probability != null ? probability : 0.0;
	}

	private static int limit(ToolSearchRequest toolSearchRequest) {
		Integer maxResults = toolSearchRequest.maxResults();
		// A null, zero or negative maxResults falls back to 10.
		return maxResults != null && maxResults > 0 ? maxResults : DEFAULT_MAX_RESULTS;
	}

	private static String describe(ToolReference reference) {
		String summary = reference.summary();
		// indexTool makes summaries non-null, but they may be blank; the name then stands in, so
		// the model never sees an empty description.
		return StringUtils.hasText(summary) ? summary : reference.toolName();
	}

	private static ToolReference scored(ToolReference reference, double relevance) {
		// Builds a new reference that carries the score, leaving the indexed one unchanged, so a
		// score from one search does not carry into the next.
		return ToolReference.builder()
			.toolName(reference.toolName())
			.summary(reference.summary())
			.relevanceScore(relevance)
			.build();
	}

	/** The catalogue as the model reads it: name and description only. */
	private static List<Map<String, String>> catalogue(List<ToolReference> candidates) {
		List<Map<String, String>> catalogue = new ArrayList<>(candidates.size());
		for (ToolReference candidate : candidates) {
			catalogue.add(entry(candidate));
		}
		return catalogue;
	}

	private static Map<String, String> entry(ToolReference reference) {
		// The model reads the keys "name" and "does" both in the catalogue and in the single-tool
		// field; renaming them changes the prompt.
		Map<String, String> entry = new LinkedHashMap<>();
		entry.put("name", reference.toolName());
		entry.put("does", describe(reference));
		return entry;
	}

	/**
	 * Create a builder over the {@link DecisionModel} that judges tool relevance.
	 * @param decisionModel the model to ask
	 * @return the builder
	 */
	public static Builder builder(DecisionModel decisionModel) {
		return new Builder(decisionModel);
	}

	/**
	 * Builder for {@link DecisionToolIndex}.
	 */
	public static final class Builder {

		/** Default applicability threshold. */
		public static final double DEFAULT_APPLICABILITY_THRESHOLD = 0.5;

		/** Default minimum relevance — no lower bound on which tools surface. */
		public static final double DEFAULT_MINIMUM_RELEVANCE = 0.0;

		private final DecisionModel decisionModel;

		private double applicabilityThreshold = DEFAULT_APPLICABILITY_THRESHOLD;

		private double minimumRelevance = DEFAULT_MINIMUM_RELEVANCE;

		private @Nullable DecisionOptions options;

		private Builder(DecisionModel decisionModel) {
			Assert.notNull(decisionModel, "decisionModel must not be null");
			this.decisionModel = decisionModel;
		}

		/**
		 * The judged relevance probability a tool must reach to be returned.
		 * @param minimumRelevance the minimum relevance a tool needs to be returned, in
		 * {@code [0, 1]}
		 * @return this builder
		 */
		public Builder minimumRelevance(double minimumRelevance) {
			// Both bounds are inclusive. At 1.0 only tools of probability 1.0 pass, apart from a
			// chosen tool whose probability is unknown.
			Assert.isTrue(minimumRelevance >= 0.0 && minimumRelevance <= 1.0,
					"minimumRelevance must be between 0 and 1");
			this.minimumRelevance = minimumRelevance;
			return this;
		}

		/**
		 * The judged applicability probability a "yes" answer must reach for the tools
		 * to be judged applicable to the request.
		 * @param applicabilityThreshold the applicability probability to reach, in
		 * {@code [0, 1]}
		 * @return this builder
		 */
		public Builder applicabilityThreshold(double applicabilityThreshold) {
			// Both bounds are inclusive; the value is compared against the probability of the yes
			// answer.
			Assert.isTrue(applicabilityThreshold >= 0.0 && applicabilityThreshold <= 1.0,
					"applicabilityThreshold must be between 0 and 1");
			this.applicabilityThreshold = applicabilityThreshold;
			return this;
		}

		/**
		 * The options for the judgment calls, or {@code null} to use the model's
		 * defaults. Every call sends the same options.
		 * @param options the options, or {@code null}
		 * @return this builder
		 */
		public Builder options(@Nullable DecisionOptions options) {
			this.options = options;
			return this;
		}

		/**
		 * Build the index.
		 * @return the index
		 */
		public DecisionToolIndex build() {
			return new DecisionToolIndex(this.decisionModel, this.applicabilityThreshold, this.minimumRelevance,
					this.options);
		}

	}

}
