/*
 * Adds RAG front-end scripts to the head of pages rendered for a web request while the RAG
 * configuration is enabled. Every such page gets a module script that loads the plugin's rag-ui
 * bundle. The configured path patterns are parsed on each render into maps from pattern to
 * application name. If the request path matches a pattern, the first match in PathPattern order
 * supplies the application for the chat-button script, the search-widget script, or both. Options
 * are serialized to JSON and escaped into single-quoted JavaScript strings.
 */
package run.halo.ai.rag;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;
import org.springframework.web.util.pattern.PatternParseException;
import org.thymeleaf.context.Contexts;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.ai.supplier.RAGConfig;
import run.halo.ai.supplier.RAGConfigSupplier;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Slf4j
@Component
@RequiredArgsConstructor
class RagHeadProcessor implements TemplateHeadProcessor {

    private final PluginContext pluginContext;
    private final RAGConfigSupplier ragConfigSupplier;

    private final ObjectMapper objectMapper = JsonMapper.builder()
        .serializationInclusion(JsonInclude.Include.NON_NULL)
        .build();

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {

        // Without a web context there is no request path to match, so nothing is added.
        if (!Contexts.isWebContext(context)) {
            return Mono.empty();
        }

        final var webContext = Contexts.asWebContext(context);

        // A disabled config is filtered out, leaving the Mono empty so the head is not touched;
        // the model is changed only when the returned Mono is subscribed.
        final var ragConfigMono = this.ragConfigSupplier.get()
            .filter(RAGConfig::isEnabled)
            .doOnNext(ragConfig -> {
                final var scene = ragConfig.getScene();

                final var floatingButton = scene.getFloatingButton();
                final var searchModal = scene.getSearchModal();

                final Map<PathPattern, String> floatingButtonPathPatternMap =
                    parsePattern(floatingButton);

                final Map<PathPattern, String> searchModalPatternMap = parsePattern(searchModal);

                // The path excludes the application's context path, so patterns are written
                // relative to it.
                final var requestPath =
                    webContext.getExchange().getRequest().getPathWithinApplication();

                final var pathContainer = PathContainer.parsePath(requestPath);

                // create script element
                final IModelFactory modelFactory = context.getModelFactory();
                // The bundle import is added on every enabled web render, even when no pattern
                // matches.
                model.add(modelFactory.createText(buildGlobalScript()));

                // The floating button and the search modal are matched independently, so one page
                // can receive both scripts, each for its own application.
                createScriptIfMatches(floatingButtonPathPatternMap, pathContainer,
                    appName ->
                        model.add(
                            modelFactory.createText(this.buildFloatingButtonScript(
                                appName, scene.getFloatingButtonOptions())))
                );

                createScriptIfMatches(searchModalPatternMap, pathContainer,
                    appName ->
                        model.add(
                            modelFactory.createText(this.buildSearchModalScript(
                                appName, scene.getSearchModalOptions())))
                );

            });

        return ragConfigMono.then();
    }

    private static void createScriptIfMatches(Map<PathPattern, String> patternMap,
        PathContainer pathContainer, Consumer<String> appNameConsumer) {
        patternMap.keySet().stream()
            .sorted()
            .filter(pathPattern -> pathPattern.matches(pathContainer))
            .findFirst()
            .map(patternMap::get)
            .ifPresent(appNameConsumer);
    }

    /**
     * Blank patterns are dropped, applications without a name or patterns are skipped, and
     * unparsable patterns are silently ignored; the same pattern listed for two applications maps
     * to the later one.
     */
    private static Map<PathPattern, String> parsePattern(
        List<RAGConfig.ApplicationPattern> applicationPatterns) {
        if (CollectionUtils.isEmpty(applicationPatterns)) {
            return Map.of();
        }

        final var parser = PathPatternParser.defaultInstance;
        final var pathPatternMap = new HashMap<PathPattern, String>();
        applicationPatterns.forEach(applicationPattern -> {
            final var pathPatterns = Optional.ofNullable(applicationPattern.getPathPatterns())
                .map(patterns -> patterns.stream()
                    .filter(StringUtils::hasText)
                    .collect(Collectors.toSet()))
                .orElseGet(Set::of);

            if (!StringUtils.hasText(applicationPattern.getAppName())
                || CollectionUtils.isEmpty(pathPatterns)) {
                return;
            }

            for (String pattern : pathPatterns) {
                try {
                    // parse pattern
                    final var pathPattern = parser.parse(pattern);
                    pathPatternMap.put(pathPattern, applicationPattern.getAppName());
                } catch (PatternParseException e) {
                    // ignore
                }
            }
        });
        return pathPatternMap;
    }

    // escapes a value for use inside a single-quoted JavaScript string in a script element
    private static String escapeJsString(String value) {
        return value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("<", "\\u003c");
    }

    private String buildFloatingButtonScript(String appName,
        RAGConfig.FloatingButtonOptions floatingButtonOptions) {

        // Stays "{}" when the options are null or fail to serialize, so the widget still renders
        // with empty options.
        var floatingButtonOptionsJson = "{}";

        if (floatingButtonOptions != null) {
            try {
                floatingButtonOptionsJson = objectMapper.writeValueAsString(floatingButtonOptions);
            } catch (JsonProcessingException e) {
                // ignore
                log.warn("Failed to serialize floatingButtonOptions: {}", floatingButtonOptions);
            }
        }

        // The plugin version is appended as a query parameter, so a new version gives the bundle a
        // new URL; the escaped JSON reaches JSON.parse with its own backslash escapes intact.
        return """
            <script type="module">
            import { renderRagChatBotButton } from "/plugins/%s/assets/static/rag-ui/rag-ui.js?v=%s";
            renderRagChatBotButton('%s', JSON.parse('%s'));
            </script>
            """.formatted(this.pluginContext.getName(), this.pluginContext.getVersion(),
            escapeJsString(appName), escapeJsString(floatingButtonOptionsJson));
    }

    private String buildSearchModalScript(String appName,
        RAGConfig.SearchModalOptions searchModalOptions) {

        // Stays "{}" when the options are null or fail to serialize, so the search widget still
        // receives valid JSON.
        var searchModalOptionsJson = "{}";

        if (searchModalOptions != null) {
            try {
                searchModalOptionsJson = objectMapper.writeValueAsString(searchModalOptions);
            } catch (JsonProcessingException e) {
                // ignore
                log.warn("Failed to serialize searchModalOptions: {}", searchModalOptions);
            }
        }

        return """
            <script type="module">
            import { rewriteSearchWidget } from "/plugins/%s/assets/static/rag-ui/rag-ui.js?v=%s";
            rewriteSearchWidget('%s', JSON.parse('%s'));
            </script>
            """.formatted(this.pluginContext.getName(), this.pluginContext.getVersion(),
            escapeJsString(appName), escapeJsString(searchModalOptionsJson));
    }

    /**
     * Only imports the bundle, which the per-application scripts import again from the same URL.
     */
    private String buildGlobalScript() {
        return """
            <script type="module">
            import "/plugins/%s/assets/static/rag-ui/rag-ui.js?v=%s";
            </script>
            """.formatted(this.pluginContext.getName(), this.pluginContext.getVersion());
    }
}
