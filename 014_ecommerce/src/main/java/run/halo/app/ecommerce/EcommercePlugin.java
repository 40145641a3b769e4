package run.halo.app.ecommerce;

import org.springframework.stereotype.Component;

import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

/**
 * The shop plug-in's start: the host builds its context from this package.
 */
@Component
public class EcommercePlugin extends BasePlugin {

    public EcommercePlugin(PluginContext pluginContext) {
        super(pluginContext);
    }
}
