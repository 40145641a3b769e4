package stubs.host;

import org.pf4j.RuntimeMode;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;

/**
 * Stand-in for the CMS host's plug-in loading: a plug-in gets its own Spring context, a child of
 * the host's, built by scanning the package of its start class, with its PluginContext as a bean;
 * then the plug-in is started.
 */
public final class PluginLoader {

	private PluginLoader() {
	}

	public static AnnotationConfigApplicationContext load(ApplicationContext host, String name,
			Class<? extends BasePlugin> pluginClass) {
		var context = new AnnotationConfigApplicationContext();
		context.setParent(host);
		context.setClassLoader(pluginClass.getClassLoader());
		context.registerBean(PluginContext.class,
				() -> new PluginContext(name, name + "-configmap", "0.1.0", RuntimeMode.DEVELOPMENT));
		context.scan(pluginClass.getPackageName());
		context.refresh();
		context.getBean(pluginClass).start();
		return context;
	}

}
