/*
 * Turns editor AI requests into streamed chat-model responses for the writing assistant, inline
 * copilot completion and generation of post settings. Each public method first reads the current
 * editor configuration from the supplier, refuses the request if the feature is turned off, and
 * picks a provider and model from that configuration. It then builds a system and user prompt from
 * the request's editor context and runs it through a ChatClient. The model output goes into a
 * fresh DefaultUIMessageStream, which UIMessageStreamResponse wraps into the ServerResponse. The
 * settings feature also loads the referenced post and every category and tag before prompting.
 */
package run.halo.ai.editor;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.ChatClientResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.template.st.StTemplateRenderer;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.ai.core.ConvertToMessages;
import run.halo.ai.core.DefaultUIMessageStream;
import run.halo.ai.core.UIMessageStreamResponse;
import run.halo.ai.editor.aisettings.EditorAISettingsContext;
import run.halo.ai.editor.aisettings.EditorAISettingsPrompt;
import run.halo.ai.editor.assistant.EditorAssistantContext;
import run.halo.ai.editor.assistant.EditorAssistantPrompt;
import run.halo.ai.editor.copilot.EditorCopilotContext;
import run.halo.ai.editor.copilot.EditorCopilotPrompt;
import run.halo.ai.providers.AiClientGetter;
import run.halo.ai.supplier.EditorConfig;
import run.halo.ai.supplier.EditorConfigSupplier;
import run.halo.app.core.extension.content.Category;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.Tag;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Spring bean; the Lombok constructor injects the five final fields. It holds no mutable state, so
 * every request builds its own stream and ChatClient request.
 */
@Component
@RequiredArgsConstructor
public class EditorAiServiceImpl implements EditorAiService {

    /**
     * Turns a filled DefaultUIMessageStream into the ServerResponse that every public method
     * returns.
     */
    private final UIMessageStreamResponse uiMessageStreamResponse;
    /**
     * Converts the client-sent conversation history into chat messages that are replayed ahead of
     * the new prompt, so a follow-up request keeps the earlier turns.
     */
    private final ConvertToMessages convertToMessages;
    /**
     * Resolves a configured provider to the ChatClient, or ChatModel in customWrite, that serves
     * that provider's models.
     */
    private final AiClientGetter aiClientGetter;
    /**
     * Supplies the editor configuration; get() is called again on every request, so a settings
     * change takes effect on the next call without a restart.
     */
    private final EditorConfigSupplier editorConfigSupplier;
    /**
     * Reads posts, categories and tags for the AI settings feature; the assistant and copilot
     * paths never touch it.
     */
    private final ReactiveExtensionClient extensionClient;

    /**
     * Narrows the editor config to its write-assistant part. If the supplier emits nothing, every
     * caller's flatMap is skipped and the returned Mono completes empty, with no response. A null
     * section becomes an error signal, because Reactor's map rejects null results.
     */
    private Mono<EditorConfig.WriteAssistantConfig> getWriteAssistantConfig() {
        return editorConfigSupplier.get().map(EditorConfig::getWriteAssistant);
    }

    /**
     * Same narrowing for the copilot section, used only by copilotAutoComplete.
     */
    private Mono<EditorConfig.CopilotConfig> getCopilotConfig() {
        return editorConfigSupplier.get().map(EditorConfig::getCopilot);
    }

    /**
     * Writes new text at the cursor from the user's instruction, showing the model the text before
     * and after the cursor so the insert fits between them. Unlike its siblings, it builds a
     * ChatClient by hand from the provider's ChatModel rather than asking the getter for one.
     */
    public Mono<ServerResponse> customWrite(EditorAssistantContext context) {
        // Fails before any Mono is built when the instruction is null, empty or only whitespace.
        // Assert throws IllegalArgumentException. When this is reached through writingAssistant's
        // flatMap lambda, Reactor turns the exception into an error signal on the returned Mono.
        Assert.hasText(context.getPrompt(), "续写内容时，prompt 不能为空");

        // Created outside the config Mono, so each call gets its own stream, and the lambda below
        // captures it to merge in the model output.
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                // The main model carries both the provider, used to choose the client, and the
                // model name, passed in the options. Only spelling fixes and summaries use the
                // minor model instead.
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                // ChatClient.builder wraps the provider's ChatModel with default settings. Nothing
                // is shared with the getter's clients.
                ChatClient chatClient = ChatClient.builder(
                    aiClientGetter.getChatModel(mainModel.getProvider())
                ).build();

                // The earlier conversation goes first, then the system and user templates.
                // stream() asks for incremental output, so chunks reach the client as the model
                // produces them, not after the whole answer is done.
                Flux<ChatClientResponse> chatClientResponse = chatClient.prompt()
                    .messages(messages)
                    .system(system -> {
                        // The system text fixes the task; the user template below carries the
                        // variable parts.
                        system.text(EditorAssistantPrompt.CUSTOM_WRITE.getSystem());
                    })
                    .user(user -> {
                        // The param names must match the placeholders in the CUSTOM_WRITE user
                        // template. Renaming one side alone leaves a placeholder unfilled.
                        user.text(EditorAssistantPrompt.CUSTOM_WRITE.getUser())
                            .param("prompt", context.getPrompt())
                            .param("beforeContent", editorContext.getBeforeContent())
                            .param("afterContent", editorContext.getAfterContent());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                // Hands the model's response flux to the stream, which becomes the body of the
                // response built on the next step.
                stream.merge(chatClientResponse);

                // The ServerResponse is returned as soon as the config arrives. Model chunks flow
                // through it afterwards, and the assistant methods all follow this pattern.
                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Rewrites the selected text according to the user's instruction. Only the selection is sent,
     * not the surrounding text.
     */
    public Mono<ServerResponse> customEdit(EditorAssistantContext context) {
        // Same blank-instruction check as customWrite. The other assistant actions have no
        // free-text instruction, so they skip it.
        Assert.hasText(context.getPrompt(), "优化编辑内容时，prompt 不能为空");

        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                // From here on, every method takes a ready ChatClient for the provider from the
                // getter.
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(system -> {
                        system.text(EditorAssistantPrompt.CUSTOM_EDIT.getSystem());
                    })
                    .user(user -> {
                        // selectedText comes from the editor context's selection. The model sees
                        // nothing outside it.
                        user.text(EditorAssistantPrompt.CUSTOM_EDIT.getUser())
                            .param("prompt", context.getPrompt())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Rewrites the selection in a tone named by the request metadata.
     */
    public Mono<ServerResponse> changeTone(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                var metadata = context.getMetadata();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(system -> {
                        system.text(EditorAssistantPrompt.CHANGE_TONE.getSystem());
                    })
                    .user(user -> {
                        // With no "tone" key in the metadata, the tone is "professional". For
                        // example, metadata {"tone":"casual"} sends "casual", and an empty map
                        // sends "professional".
                        user.text(EditorAssistantPrompt.CHANGE_TONE.getUser())
                            .param("tone", metadata.getOrDefault("tone", "professional"))
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Continues the text at the cursor with no user instruction, so the before and after content
     * are the only guide. There is no blank-prompt check here.
     */
    public Mono<ServerResponse> continueWriting(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                var metadata = context.getMetadata();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(system -> {
                        system.text(EditorAssistantPrompt.CONTINUE_WRITING.getSystem());
                    })
                    .user(user -> {
                        // The template gets both sides of the cursor, so the model can write text
                        // that leads into what already follows.
                        user.text(EditorAssistantPrompt.CONTINUE_WRITING.getUser())
                            .param("beforeContent", editorContext.getBeforeContent())
                            .param("afterContent", editorContext.getAfterContent());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Explains the selected text. From here on, the system prompt is passed as a plain string
     * rather than through a spec lambda, and the result is the same.
     */
    public Mono<ServerResponse> explainThis(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.EXPLAIN_THIS.getSystem())
                    .user(user -> {
                        // The selection is the only variable. The earlier conversation is still
                        // replayed above it.
                        user.text(EditorAssistantPrompt.EXPLAIN_THIS.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Corrects spelling and grammar in the selection.
     */
    public Mono<ServerResponse> fixSpellingAndGrammar(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                // Uses the minor model and its provider rather than the main one, so the two can
                // point at different providers.
                var minorModel = config.getMinorModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(minorModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.FIX_SPELLING_AND_GRAMMAR.getSystem())
                    .user(user -> {
                        user.text(EditorAssistantPrompt.FIX_SPELLING_AND_GRAMMAR.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(minorModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Rewrites the selection to read better, using the main model and the same 0.2 temperature.
     */
    public Mono<ServerResponse> improveWriting(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.IMPROVE_WRITING.getSystem())
                    .user(user -> {
                        user.text(EditorAssistantPrompt.IMPROVE_WRITING.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Expands the selection. It differs from improveWriting only in the EditorAssistantPrompt
     * constant.
     */
    public Mono<ServerResponse> makeLonger(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.MAKE_LONGER.getSystem())
                    .user(user -> {
                        user.text(EditorAssistantPrompt.MAKE_LONGER.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Condenses the selection. It has the same shape as makeLonger, with its own prompt constant.
     */
    public Mono<ServerResponse> makeShorter(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.MAKE_SHORTER.getSystem())
                    .user(user -> {
                        user.text(EditorAssistantPrompt.MAKE_SHORTER.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Restates the selection in plainer words, with the main model and the same streaming path.
     */
    public Mono<ServerResponse> simplifyLanguage(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.SIMPLIFY_LANGUAGE.getSystem())
                    .user(user -> {
                        user.text(EditorAssistantPrompt.SIMPLIFY_LANGUAGE.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Summarizes the selection. This is the second of the two actions that run on the minor model.
     */
    public Mono<ServerResponse> summarize(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                // Both provider and model name come from the minor model. Mixing one from each
                // model would send a model name to the wrong provider.
                var minorModel = config.getMinorModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(minorModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.SUMMARIZE.getSystem())
                    .user(user -> {
                        user.text(EditorAssistantPrompt.SUMMARIZE.getUser())
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(minorModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Translates the selection into the language named in the metadata.
     */
    public Mono<ServerResponse> translate(EditorAssistantContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getWriteAssistantConfig()
            .flatMap(config -> {
                var mainModel = config.getMainModel();
                var messages = convertToMessages.convert(context.getMessages());
                var editorContext = context.getContext();
                var metadata = context.getMetadata();
                ChatClient chatClient = aiClientGetter.getChatClient(mainModel.getProvider());

                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .messages(messages)
                    .system(EditorAssistantPrompt.TRANSLATE.getSystem())
                    .user(user -> {
                        // Missing "language" falls back to "英文", the Chinese word for English. The
                        // value is sent as written, so it may be in any form the prompt accepts.
                        user.text(EditorAssistantPrompt.TRANSLATE.getUser())
                            .param("language", metadata.getOrDefault("language", "英文"))
                            .param("selectedText", editorContext.getSelectionText());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0.2)
                        .model(mainModel.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Checks that the assistant is enabled, then dispatches on the request type to one action
     * method. Each action reads the write-assistant config again, so one request fetches the
     * config twice.
     */
    @Override
    public Mono<ServerResponse> writingAssistant(EditorAssistantContext assistantContext) {
        return getWriteAssistantConfig()
            .flatMap(config -> {
                // Throwing inside flatMap is turned by Reactor into an error signal, so the caller
                // receives a failed Mono carrying the 400-style ServerWebInputException rather
                // than an exception thrown from this call.
                if (!config.isEnabled()) {
                    throw new ServerWebInputException("写作助手功能未启用！");
                }

                // 定义所有功能的映射
                return switch (assistantContext.getType()) {
                    // Each branch returns that action's own Mono, which flatMap flattens. All
                    // twelve types shown map one-to-one to a method of the same name.
                    case SUMMARIZE -> summarize(assistantContext);
                    case TRANSLATE -> translate(assistantContext);
                    case CONTINUE_WRITING -> continueWriting(assistantContext);
                    case SIMPLIFY_LANGUAGE -> simplifyLanguage(assistantContext);
                    case MAKE_SHORTER -> makeShorter(assistantContext);
                    case MAKE_LONGER -> makeLonger(assistantContext);
                    case IMPROVE_WRITING -> improveWriting(assistantContext);
                    case FIX_SPELLING_AND_GRAMMAR -> fixSpellingAndGrammar(assistantContext);
                    case EXPLAIN_THIS -> explainThis(assistantContext);
                    case CHANGE_TONE -> changeTone(assistantContext);
                    case CUSTOM_WRITE -> customWrite(assistantContext);
                    case CUSTOM_EDIT -> customEdit(assistantContext);
                };
            });
    }

    /**
     * Produces an inline completion at the cursor from the text before and after it. The same
     * enabled check guards the copilot config section.
     */
    @Override
    public Mono<ServerResponse> copilotAutoComplete(EditorCopilotContext context) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        return getCopilotConfig()
            .flatMap(config -> {
                // Disabled copilot gives an error signal, like the assistant check.
                if (!config.isEnabled()) {
                    throw new ServerWebInputException("编辑器 Copilot 功能未启用！");
                }

                var model = config.getModel();
                var editorContext = context.getContext();
                ChatClient chatClient = aiClientGetter.getChatClient(model.getProvider());

                // No conversation history is sent, only the two templates, and the temperature is
                // 0 rather than 0.2 so the same context tends to give the same completion.
                Flux<ChatClientResponse> chatResponseFlux = chatClient.prompt()
                    .system(system -> {
                        system.text(EditorCopilotPrompt.COPILOT_PROMPT.getSystem());
                    })
                    .user(user -> {
                        user.text(EditorCopilotPrompt.COPILOT_PROMPT.getUser())
                            .param("beforeContent", editorContext.getBeforeContent())
                            .param("afterContent", editorContext.getAfterContent());
                    })
                    .options(ChatOptions.builder()
                        .temperature(0d)
                        .model(model.getModel())
                        .build())
                    .stream()
                    .chatClientResponse();

                stream.merge(chatResponseFlux);

                return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
            });
    }

    /**
     * Narrows the editor config to the AI settings part used by aiSettings.
     */
    private Mono<EditorConfig.AISettingsConfig> getAISettingsConfig() {
        return editorConfigSupplier.get().map(EditorConfig::getAiSettings);
    }

    /**
     * Asks the model to suggest post settings from the given content, offering the site's existing
     * categories and tags as choices. Unlike the other methods, it makes one blocking,
     * non-streaming call and emits a single ChatClientResponse.
     */
    @Override
    public Mono<ServerResponse> aiSettings(EditorAISettingsContext request) {
        DefaultUIMessageStream stream = new DefaultUIMessageStream();

        // Read eagerly, before the config Mono runs, so the lambdas below capture plain values.
        final var refName = request.getRefName();
        final var refContent = request.getRefContent();
        final var types = request.getTypes();

        return getAISettingsConfig()
            .flatMap(config -> {
                // Disabled setting gives an error signal; otherwise the config passes through
                // unchanged to the next step.
                if (!config.isEnabled()) {
                    throw new ServerWebInputException("AI 生成设置功能未启用！");
                }
                return Mono.just(config);
            })
            .flatMap(config -> Mono.zip(
                    findPost(refName),
                    getAllCategories(),
                    getAllTags()
                )
                .flatMap(tuple -> {
                    // Mono.zip runs the three lookups together and emits only when all three have
                    // a value. A missing post fails the whole chain with findPost's error.
                    var post = tuple.getT1();
                    var categories = tuple.getT2();
                    var tags = tuple.getT3();

                    // The AI settings section has a single model, unlike the write assistant's
                    // main and minor pair.
                    var model = config.getModel();
                    ChatClient chatClient = aiClientGetter.getChatClient(model.getProvider());

                    // '$' delimiters keep JSON braces in the prompt from being read as template syntax
                    Mono<ChatClientResponse> chatClientResponse = Mono.fromCallable(() -> chatClient.prompt()
                            .system(system -> {
                                // The content and the JSON lists of categories and tags go into
                                // the system prompt. Under the '$' renderer below, the
                                // placeholders in both templates must be written as $content$,
                                // $categories$, $tags$ and $fields$.
                                system.text(EditorAISettingsPrompt.AI_SETTINGS.getSystem())
                                    .param("content", refContent)
                                    .param("categories", JsonUtils.objectToJson(categories))
                                    .param("tags", JsonUtils.objectToJson(tags));
                            })
                            .user(user -> {
                                // Each requested type's enum constant name is joined with the
                                // ideographic comma, so constants A and B become "A、B". An empty
                                // array gives an empty string.
                                user.text(EditorAISettingsPrompt.AI_SETTINGS.getUser())
                                    .param("fields", String.join("、", Arrays.stream(types).map(Enum::name).toList()));
                            })
                            .templateRenderer(StTemplateRenderer.builder()
                                .startDelimiterToken('$')
                                .endDelimiterToken('$')
                                .build())
                            .options(ChatOptions.builder()
                                .temperature(0.5)
                                .model(model.getModel())
                                .build())
                            .call()
                            .chatClientResponse())
                        .subscribeOn(Schedulers.boundedElastic());

                    // The single response is merged just like the streamed fluxes, so clients read
                    // every feature through the same stream format.
                    stream.merge(chatClientResponse);

                    return uiMessageStreamResponse.createUIMessageStreamResponse(stream);
                }));
    }

    /**
     * Looks up a post by metadata name. When nothing is found, it turns the empty result into a
     * ServerWebInputException naming the missing post, so aiSettings fails rather than completing
     * empty.
     */
    private Mono<Post> findPost(String name) {
        return extensionClient.fetch(Post.class, name)
            .switchIfEmpty(Mono.error(
                new ServerWebInputException("未找到指定的文章：" + name))
            );
    }

    /**
     * Lists every category with no filter or ordering and keeps only name, slug and display name.
     * Those three fields are all the prompt needs, and they keep the JSON sent to the model small.
     */
    private Mono<List<CategoryOrTag>> getAllCategories() {
        return extensionClient.listAll(Category.class, ListOptions.builder().build(), Sort.unsorted())
            .map(category -> new CategoryOrTag(
                category.getMetadata().getName(),
                category.getSpec().getSlug(),
                category.getSpec().getDisplayName())
            ).collectList();
    }

    /**
     * Same projection for tags. An empty site yields an empty list, which serializes to [], not an
     * error.
     */
    private Mono<List<CategoryOrTag>> getAllTags() {
        return extensionClient.listAll(Tag.class, ListOptions.builder().build(), Sort.unsorted())
            .map(tag -> new CategoryOrTag(
                tag.getMetadata().getName(),
                tag.getSpec().getSlug(),
                tag.getSpec().getDisplayName())
            ).collectList();
    }

    /**
     * Shared shape for categories and tags in the prompt JSON. The component names become the JSON
     * keys the model sees.
     */
    record CategoryOrTag(String name, String slug, String displayName) {
    }

}
