/*
 * Serves the public HTTP API for retrieval-augmented chat applications: one route returns an
 * application's definition, and another answers a question with that application. Both routes
 * fetch the Application, run preflightCheck for required configuration, then run
 * accessControlCheck against the caller's roles. Each check signals failure as an error rather
 * than by filtering. Searching then resolves the application's ready repository, its vector store
 * and its chat model, and builds a ChatClient request with retrieval, optional history and a
 * system message. It returns either one JSON answer or a stream of server-sent events, and shows
 * configuration errors verbatim only to super users.
 */
package run.halo.ai.rag;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.client.advisor.AdvisorUtils;
import org.springframework.ai.chat.client.advisor.PromptChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.api.Advisor;
import org.springframework.ai.chat.memory.InMemoryChatMemoryRepository;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.ai.chat.messages.AbstractMessage;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.document.Document;
import org.springframework.ai.rag.advisor.RetrievalAugmentationAdvisor;
import org.springframework.ai.rag.generation.augmentation.ContextualQueryAugmenter;
import org.springframework.ai.rag.generation.augmentation.QueryAugmenter;
import org.springframework.ai.rag.retrieval.search.VectorStoreDocumentRetriever;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.ai.providers.AiClientGetter;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;

@Slf4j
@Component
class ApplicationEndpoint implements CustomEndpoint {

    /**
     * Default augmentation template, used when the application sets none. The query augmenter
     * fills the {context} and {query} placeholders with the retrieved documents and the user
     * question.
     */
    private static final String DEFAULT_PROMPT_TEMPLATE = """
        Context information is below.

        ---------------------
        {context}
        ---------------------

        Given the context information and no prior knowledge, answer the query.

        Follow these rules:

        1. If the answer is not in the context, politely inform the user that you can't answer it.
        2. Avoid statements like "Based on the context..." or "The provided information...".
        3. The language you use to respond to the user should match the language of the user's query.
        4. Use Markdown to return the results.

        Query: {query}

        Answer:
        """;

    /**
     * Looks up chat providers by name; each search resolves the application's configured provider
     * through it.
     */
    private final AiClientGetter aiClientGetter;
    /**
     * Reads Application and Repository resources by name.
     */
    private final ReactiveExtensionClient client;
    /**
     * Holds vector stores keyed by repository name. A repository can be Ready while its store is
     * absent, so searchDocuments checks the store separately.
     */
    private final VectorStoreManager vectorStoreManager;

    ApplicationEndpoint(AiClientGetter aiClientGetter, ReactiveExtensionClient client,
        VectorStoreManager vectorStoreManager) {
        this.aiClientGetter = aiClientGetter;
        this.client = client;
        this.vectorStoreManager = vectorStoreManager;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Shared OpenAPI tag for both routes; the springdoc builders only describe the routes, and
        // the method references are the handlers.
        var tag = "RagApplicationV1alpha1Public";
        return route()
            .POST("/applications/{applicationName}/search", this::searchDocuments,
                builder -> builder.operationId("SearchDocumentsByApplication")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("applicationName")
                        .implementation(String.class))
                    .requestBody(requestBodyBuilder()
                        .implementation(RagRequest.class))
                    .response(responseBuilder()
                        .implementation(RagResponse.class))
            )
            .GET("/applications/{applicationName}", this::getApplication,
                builder -> builder.operationId("GetRagApplication")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("applicationName")
                        .implementation(String.class))
                    .response(responseBuilder()
                        .implementation(Application.class))
            )
            .build();
    }

    /**
     * Returns the application itself once it exists and passes both checks. Unlike
     * searchDocuments, this handler does not rewrite configuration errors for non-super users, so
     * they reach the caller as raised.
     */
    private Mono<ServerResponse> getApplication(ServerRequest serverRequest) {
        var applicationName = serverRequest.pathVariable("applicationName");
        return client.fetch(Application.class, applicationName)
            .switchIfEmpty(Mono.error(() -> {
                throw new ServerWebInputException("Application was not found or deleted");
            }))
            .filterWhen(application -> preflightCheck(application).thenReturn(true))
            .filterWhen(application -> accessControlCheck(application).thenReturn(true))
            .flatMap(application -> ServerResponse.ok().bodyValue(application));
    }

    /**
     * Answers a question against an application. The existence, configuration and permission
     * checks run first, then the repository, vector store and model are resolved, and the request
     * body is read only after all of them succeed.
     */
    private Mono<ServerResponse> searchDocuments(ServerRequest serverRequest) {
        var applicationName = serverRequest.pathVariable("applicationName");

        return client.fetch(Application.class, applicationName)
            .switchIfEmpty(
                Mono.error(() -> new ServerWebInputException("Application was not found or " +
                    "deleted"))
            )
            .filterWhen(application -> preflightCheck(application).thenReturn(true))
            .filterWhen(application -> accessControlCheck(application).thenReturn(true))
            .zipWhen(application -> {
                var repositoryName = application.getSpec().getRepositoryName();
                return client.fetch(Repository.class, repositoryName)
                    .filter(r -> r.getStatus() != null
                        && Repository.RepositoryPhase.Ready.equals(r.getStatus().getPhase()))
                    .switchIfEmpty(
                        Mono.error(() -> new InsufficientConfigException("The repository was not "
                            + "found or not ready"))
                    );
            })
            .flatMap(tuple -> {
                var application = tuple.getT1();
                var repository = tuple.getT2();

                // Looked up by the repository's metadata name, which is the name the application
                // spec referenced.
                var vectorStore = vectorStoreManager.getVectorStore(
                    repository.getMetadata().getName());
                if (vectorStore.isEmpty()) {
                    return Mono.error(
                        new InsufficientConfigException("The vector store for repository "
                            + repository.getMetadata().getName() + " is not ready")
                    );
                }

                // preflightCheck has already ensured the chat model config, its provider and its
                // model are present, so these getters are used without null checks here.
                var chatModelConfig = application.getSpec().getChatModel();
                var aiClientProvider =
                    aiClientGetter.getOptionalAiClientProvider(chatModelConfig.getProvider());
                if (aiClientProvider.isEmpty()) {
                    return Mono.error(
                        new InsufficientConfigException("Chat model " + chatModelConfig.getProvider()
                            + " is not ready.")
                    );
                }
                // A provider that is registered can still return no chat model, which gets its own
                // error below.
                var chatModel = aiClientProvider.get().getChatModel();
                if (chatModel == null) {
                    return Mono.error(
                        new InsufficientConfigException("Chat model is not initialized")
                    );
                }

                // If the body is empty, the inner flatMap never runs and this chain builds no
                // response.
                return serverRequest.bodyToMono(RagRequest.class)
                    .flatMap(ragRequest -> {
                        var chatClientRequestSpec =
                            chatClientBuilder(application, chatModel)
                                .build()
                                .prompt()
                                .user(ragRequest.getQuestion())
                                .messages();
                        // configure rag advisor
                        chatClientRequestSpec.advisors(ragAdvisor(application, vectorStore.get()));
                        // configure chat memory advisor
                        chatMemoryAdvisor(application, ragRequest.getMessages())
                            .ifPresent(chatClientRequestSpec::advisors);
                        // configure system role message
                        if (StringUtils.hasText(application.getSpec().getSystemRoleMessage())) {
                            chatClientRequestSpec.system(application.getSpec().getSystemRoleMessage());
                        }

                        // The application spec, not the request, chooses between a streamed reply
                        // and a single JSON reply.
                        if (application.getSpec().isStream()) {
                            return stream(chatClientRequestSpec);
                        }

                        return nonStream(chatClientRequestSpec);
                    });
            })
            .onErrorResume(InsufficientConfigException.class::isInstance, throwable ->
                isSuperUser().flatMap(isSuperUser -> {
                    if (isSuperUser) {
                        return Mono.error(throwable);
                    }
                    log.error("Application preflight check failed: {}", throwable.getMessage());
                    return Mono.error(new ServerWebInputException("应用配置不完整，暂时无法使用。请联系管理员"));
                })
            );
    }

    /**
     * call() blocks until the model replies, so it runs on the bounded elastic scheduler rather
     * than the event loop. The references come from the same response's advisor context as the
     * answer.
     */
    private Mono<ServerResponse> nonStream(ChatClient.ChatClientRequestSpec requestSpec) {
        var data = Mono.fromCallable(() -> {
                var chatClientResponse = requestSpec.call().chatClientResponse();
                var ragResponse = new RagResponse();
                ragResponse.setAnswer(getContentFromChatResponse(chatClientResponse.chatResponse()));
                ragResponse.setReferences(getRagDocuments(chatClientResponse));
                return ragResponse;
            })
            .subscribeOn(Schedulers.boundedElastic());
        return ServerResponse.ok().body(data, RagResponse.class);
    }

    /**
     * Turns each streamed chunk into a server-sent event. Text chunks become content events, and
     * the chunk carrying a finish reason becomes the end event with the retrieved documents.
     */
    private Mono<ServerResponse> stream(ChatClient.ChatClientRequestSpec requestSpec) {
        var data = requestSpec.stream()
            .chatClientResponse()
            .mapNotNull(chatClientResponse -> {
                // The event id is the model's response id when the chunk has metadata with one;
                // otherwise it is null.
                var id = Optional.ofNullable(chatClientResponse.chatResponse())
                    .map(ChatResponse::getMetadata)
                    .map(ChatResponseMetadata::getId)
                    .orElse(null);
                if (!AdvisorUtils.onFinishReason().test(chatClientResponse)) {
                    var text = getContentFromChatResponse(chatClientResponse.chatResponse());
                    // Empty chunks map to null, which mapNotNull drops, so clients never receive
                    // an empty content event.
                    if (text == null || text.isEmpty()) {
                        return null;
                    }

                    var content = new StreamRagContent();
                    content.setText(text);
                    return ServerSentEvent.builder()
                        .id(id)
                        .event(StreamRagContent.EVENT)
                        .data(content)
                        .build();
                }

                // Any text on the finishing chunk is not emitted; the end event carries only the
                // references.
                var end = new StreamRagEnd();
                end.setReferences(getRagDocuments(chatClientResponse));
                return ServerSentEvent.builder()
                    .id(id)
                    .event(StreamRagEnd.EVENT)
                    .data(end)
                    .build();
            });
        return ServerResponse.ok().body(data, ServerSentEvent.class);
    }

    /**
     * <p>Whether the application picked up has the necessary configuration.</p>
     * <p>This method will check the following:
     * <ul>
     *     <li>Whether the application is enabled.</li>
     *     <li>Whether the repository is specified.</li>
     *     <li>Whether the chat model is specified (including provider and model).</li>
     * </ul>
     * </p>
     *
     * @param application the application to check
     * @return Mono with error if pre-check failed.
     */
    public static Mono<Void> preflightCheck(@NonNull Application application) {
        // With enabled set to false, a super user passes this step while any other caller gets
        // "not enabled"; a null spec fails for everyone.
        return isSuperUser().flatMap(isSuperUser -> {
            var spec = application.getSpec();
            if (spec == null || (!isSuperUser && !spec.isEnabled())) {
                return Mono.error(new InsufficientConfigException("The application is not enabled."));
            }

            if (!StringUtils.hasText(spec.getRepositoryName())) {
                return Mono.error(
                    new InsufficientConfigException("The repository name is not configured.")
                );
            }

            if (spec.getChatModel() == null) {
                return Mono.error(new InsufficientConfigException("The chat model is not "
                    + "configured."));
            }

            // Provider and model must both be non-blank; an empty or whitespace-only string counts
            // as missing.
            if (!StringUtils.hasText(spec.getChatModel().getProvider())
                || !StringUtils.hasText(spec.getChatModel().getModel())) {
                return Mono.error(new InsufficientConfigException("The chat model is not "
                    + "configured."));
            }

            // Empty completion means success, which the callers' thenReturn(true) relies on to
            // keep the application in the chain.
            return Mono.empty();
        });
    }

    /**
     * When no security context is present, the result defaults to false.
     */
    private static Mono<Boolean> isSuperUser() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Authentication::getAuthorities)
            .map(AuthorityUtils::authoritiesToRoles)
            .map(AuthorityUtils::containsSuperRole)
            .defaultIfEmpty(false);
    }

    /**
     * Passes when the caller's roles share at least one entry with the application's allowed
     * roles. A request without a security context counts as having only the role anonymous. When
     * the application lists no allowed roles, or an empty list, only super-role is allowed. For
     * example, an anonymous caller passes only if allowedRoles contains anonymous.
     */
    private static Mono<Void> accessControlCheck(Application application) {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Authentication::getAuthorities)
            .map(AuthorityUtils::authoritiesToRoles)
            .switchIfEmpty(Mono.fromSupplier(() -> Set.of("anonymous")))
            .map(roles -> {
                var allowedRoles = Optional.ofNullable(application.getSpec().getAccessControl())
                    .map(Application.ApplicationAccessControl::getAllowedRoles)
                    .filter(Predicate.not(List::isEmpty))
                    .orElseGet(() -> List.of("super-role"));

                return CollectionUtils.containsAny(roles, allowedRoles);
            })
            .filter(e -> e)
            .switchIfEmpty(
                Mono.error(() ->
                    new InsufficientPermissionException(
                    "You don't have permission to access this application")
                )
            )
            .then();
    }

    /**
     * allowEmptyContext(false) makes the augmenter use the empty-context template when retrieval
     * finds no documents, instead of passing the bare query on. The library's own empty-context
     * template applies unless the application sets one.
     */
    private static QueryAugmenter queryAugmenter(Application.ApplicationSpec spec) {
        var builder = ContextualQueryAugmenter.builder()
            .allowEmptyContext(false);
        var promptTemplate = spec.getPromptTemplate();
        // A blank template, including a whitespace-only one, falls back to the default above.
        if (!StringUtils.hasText(promptTemplate)) {
            promptTemplate = DEFAULT_PROMPT_TEMPLATE;
        }
        builder.promptTemplate(
            PromptTemplate.builder()
                .template(promptTemplate)
                .build()
        );
        if (StringUtils.hasText(spec.getEmptyContextPromptTemplate())) {
            builder.emptyContextPromptTemplate(
                PromptTemplate.builder()
                    .template(spec.getEmptyContextPromptTemplate())
                    .build()
            );
        }
        return builder.build();
    }

    @NonNull
    private static List<Document> getRagDocuments(ChatClientResponse chatClientResponse) {
        // Retrieved documents are read from the response context under this key; a missing value
        // or anything other than a list yields no references.
        var documentContext = chatClientResponse.context().get("rag_document_context");
        if (documentContext instanceof List<?> list) {
            // Entries that are not Documents are skipped, and the result is never null, even when
            // nothing was retrieved.
            return list.stream()
                .filter(doc -> doc instanceof Document)
                .map(doc -> (Document) doc)
                .toList();
        }
        return List.of();
    }

    /**
     * A null at any step (no response, result, output or text) yields null, which callers treat as
     * no text.
     */
    private static String getContentFromChatResponse(@Nullable ChatResponse chatResponse) {
        return Optional.ofNullable(chatResponse)
            .map(ChatResponse::getResult)
            .map(Generation::getOutput)
            .map(AbstractMessage::getText)
            .orElse(null);
    }

    /**
     * Builds memory from client-supplied history only. Each request gets a new in-memory
     * repository under one fixed conversation id, so nothing is kept between requests and requests
     * cannot see each other's history.
     */
    private Optional<Advisor> chatMemoryAdvisor(Application app, List<ChatMessage> chatMessages) {
        if (!app.getSpec().isChatMemory() || chatMessages == null) {
            return Optional.empty();
        }

        // Roles other than user and assistant map to null and are dropped here; if none remain, no
        // memory advisor is added.
        var messages = chatMessages.stream()
            .map(ChatMessage::toMessage)
            .filter(Objects::nonNull)
            .toList();
        if (messages.isEmpty()) {
            return Optional.empty();
        }

        var chatMemoryRepository = new InMemoryChatMemoryRepository();
        var conversationId = "default";
        chatMemoryRepository.saveAll(conversationId, messages);

        var chatMemoryBuilder = MessageWindowChatMemory.builder()
            .chatMemoryRepository(chatMemoryRepository);
        // The window size is set only when the application configures it; otherwise the library's
        // default window applies.
        if (app.getSpec().getMaxMessages() != null) {
            chatMemoryBuilder.maxMessages(app.getSpec().getMaxMessages());
        }

        return Optional.of(PromptChatMemoryAdvisor.builder(chatMemoryBuilder.build())
            .conversationId(conversationId)
            .build());
    }

    /**
     * topK and similarityThreshold come straight from the application spec; they bound how many
     * documents retrieval returns and how similar each must be.
     */
    private Advisor ragAdvisor(Application application, VectorStore vectorStore) {
        return RetrievalAugmentationAdvisor.builder()
            .documentRetriever(VectorStoreDocumentRetriever.builder()
                .vectorStore(vectorStore)
                .topK(application.getSpec().getTopK())
                .similarityThreshold(application.getSpec().getSimilarityThreshold())
                .build())
            .queryAugmenter(queryAugmenter(application.getSpec()))
            .build();
    }

    /**
     * Always sets the model name, and sets each tuning option only when the application configures
     * it, so unset options keep the provider's defaults.
     */
    private ChatClient.Builder chatClientBuilder(
        Application application, ChatModel chatModel
    ) {
        var chatModelConfig = application.getSpec().getChatModel();
        var chatOptionsBuilder = ChatOptions.builder()
            .model(chatModelConfig.getModel());

        if (chatModelConfig.getMaxTokens() != null) {
            chatOptionsBuilder.maxTokens(chatModelConfig.getMaxTokens());
        }

        if (chatModelConfig.getTemperature() != null) {
            chatOptionsBuilder.temperature(chatModelConfig.getTemperature());
        }

        if (chatModelConfig.getFrequencyPenalty() != null) {
            chatOptionsBuilder.frequencyPenalty(chatModelConfig.getFrequencyPenalty());
        }

        if (chatModelConfig.getPresencePenalty() != null) {
            chatOptionsBuilder.presencePenalty(chatModelConfig.getPresencePenalty());
        }

        // This topK is the chat model's sampling option, separate from the retrieval topK used in
        // ragAdvisor.
        if (chatModelConfig.getTopK() != null) {
            chatOptionsBuilder.topK(chatModelConfig.getTopK());
        }

        if (chatModelConfig.getTopP() != null) {
            chatOptionsBuilder.topP(chatModelConfig.getTopP());
        }

        return ChatClient.builder(chatModel)
            .defaultOptions(chatOptionsBuilder.build());
    }

    /**
     * Request body: the question, plus optional prior turns for chat memory.
     */
    @Data
    public static class RagRequest {
        private String question;

        /**
         * Used only when the application enables chat memory; it may be null or empty.
         */
        private List<ChatMessage> messages;
    }

    /**
     * One prior turn of the conversation, as sent by the client.
     */
    @Data
    public static class ChatMessage {
        private String role;
        private String content;

        /**
         * Convert ChatMessage to Message.
         *
         * @return Message if role is valid, otherwise null
         */
        @Nullable
        public Message toMessage() {
            // Only "user" and "assistant" map to messages. Any other role, such as "system", gives
            // null and is filtered out, so clients cannot inject system messages through history;
            // an entry without a role is skipped the same way.
            return role == null ? null : switch (role) {
                case "user":
                    yield new UserMessage(content);
                case "assistant":
                    yield new AssistantMessage(content);
                default:
                    yield null;
            };
        }
    }

    /**
     * Non-streamed reply: the answer text and the documents retrieved for it. The answer is null
     * when the model returned no text.
     */
    @Data
    public static class RagResponse {
        private String answer;
        private List<Document> references;
    }

    /**
     * Data of each streamed content event, carrying one non-empty text fragment.
     */
    @Data
    public static class StreamRagContent {
        public static final String EVENT = "content";

        private String text;
    }

    /**
     * Data of the final streamed event, carrying the retrieved documents; it is sent once, for the
     * chunk that reports a finish reason.
     */
    @Data
    public static class StreamRagEnd {
        public static final String EVENT = "end";

        private List<Document> references;
    }

    /**
     * Group and version under which both routes above are exposed.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.rag.ai.halo.run/v1alpha1");
    }
}
