package stubs.host;

import java.util.Set;

import org.springframework.context.ApplicationContext;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.model.IModel;
import org.thymeleaf.processor.IProcessor;
import org.thymeleaf.processor.element.AbstractElementModelProcessor;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.templatemode.TemplateMode;

import run.halo.app.theme.dialect.TemplateHeadProcessor;

/**
 * Stand-in for the theme engine's head hook: every {@code <head>} of a rendered page gets what the
 * loaded plug-ins' template head processors add, before its closing tag.
 */
public class HeadDialect extends AbstractProcessorDialect {

	private static final String DONE = "hostHeadFilled";

	public HeadDialect() {
		super("host-head", null, 1000);
	}

	@Override
	public Set<IProcessor> getProcessors(String dialectPrefix) {
		return Set.of(new AbstractElementModelProcessor(TemplateMode.HTML, null, "head", false, null, false, 1000) {
			@Override
			protected void doProcess(ITemplateContext context, IModel model, IElementModelStructureHandler handler) {
				// the changed head is processed again; it is filled once
				if (context.containsVariable(DONE)) {
					return;
				}
				handler.setLocalVariable(DONE, true);
				IModel added = context.getModelFactory().createModel();
				for (ApplicationContext plugin : HostServices.PLUGINS) {
					for (TemplateHeadProcessor processor : plugin.getBeansOfType(TemplateHeadProcessor.class).values()) {
						// the settings the processors read answer at once, so waiting here does not stall the page
						processor.process(context, added, handler).toFuture().join();
					}
				}
				model.insertModel(model.size() - 1, added);
			}
		});
	}

}
