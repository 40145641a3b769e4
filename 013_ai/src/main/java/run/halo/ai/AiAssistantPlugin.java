/*
 * Registers three extension schemes when the plugin starts and unregisters them when it stops. The
 * summary scheme also gets a single-value index on spec.subjectRef, whose key is computed by
 * AISummary.toSubjectRefKey.
 */
package run.halo.ai;

import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;

import run.halo.ai.rag.Application;
import run.halo.ai.rag.Repository;
import run.halo.ai.summary.AISummary;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

/**
 * The plug-in's start: registers the RAG repository and application schemes and the AI summary
 * scheme, whose "spec.subjectRef" index the summary queries use.
 */
@Component
@EnableAsync(proxyTargetClass = true)
public class AiAssistantPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public AiAssistantPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(Repository.class);
        schemeManager.register(Application.class);
        // The index key is derived from each summary's subject reference, so a lookup by subject
        // must build its key with the same toSubjectRefKey to find a match.
        schemeManager.register(AISummary.class, indexSpecs -> indexSpecs.add(
            IndexSpecs.<AISummary, String>single("spec.subjectRef", String.class)
                .indexFunc(summary -> AISummary.toSubjectRefKey(summary.getSpec().getSubjectRef()))));
    }

    @Override
    public void stop() {
        // stop() looks each scheme up by class before unregistering it, matching the three
        // registrations made in start().
        schemeManager.unregister(schemeManager.get(Repository.class));
        schemeManager.unregister(schemeManager.get(Application.class));
        schemeManager.unregister(schemeManager.get(AISummary.class));
    }
}
