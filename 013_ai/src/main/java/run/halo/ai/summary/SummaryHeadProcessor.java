/*
 * Adds the summary widget's script and stylesheet tags to the head of rendered theme pages, but
 * only while the summary feature is enabled. Both asset URLs carry the plugin version, so a new
 * version gives new URLs.
 */
package run.halo.ai.summary;

import java.util.Properties;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.ai.supplier.SummaryConfigSupplier;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Component
@AllArgsConstructor
public class SummaryHeadProcessor implements TemplateHeadProcessor {
    /**
     * Substitutes ${name} placeholders with values taken from a Properties object.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");

    private final PluginContext pluginContext;

    private final SummaryConfigSupplier summaryConfigSupplier;

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {
        // An empty config Mono adds nothing, and then() discards the mapped config, signalling
        // only completion.
        return summaryConfigSupplier.get()
            .map(summaryConfig -> {
                if (summaryConfig.isEnabled()) {
                    var modelFactory = context.getModelFactory();
                    model.add(modelFactory.createText(getHeadTags()));
                }
                return summaryConfig;
            })
            .then();
    }

    /**
     * Fills ${version} in both URLs from the plugin version, passed as parameter v for the script
     * and as version for the stylesheet.
     */
    private String getHeadTags() {
        var properties = new Properties();
        properties.setProperty("version", pluginContext.getVersion());

        return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders("""
            <!-- plugin-ai-assistant summary start -->
            <script src="/plugins/ai-assistant/assets/static/ai-summary/index.js?v=${version}"></script>
            <link rel="stylesheet" href="/plugins/ai-assistant/assets/static/ai-summary/index.css?version=${version}" />
            <!-- plugin-ai-assistant summary end -->
            """, properties);
    }
}
