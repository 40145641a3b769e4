/*
 * Packages UIMessagePartDeserializer as a Jackson module for UIMessagePart, passing the optional
 * data-type registry through so that data parts can be typed.
 */
package run.halo.ai.core.ui;

import com.fasterxml.jackson.databind.module.SimpleModule;

public class UIMessagePartModule extends SimpleModule {

    private final UIDataTypes dataTypes;

    public UIMessagePartModule() {
        this(null);
    }

    public UIMessagePartModule(UIDataTypes dataTypes) {
        super("UIMessagePartModule");
        this.dataTypes = dataTypes;
        addDeserializer(UIMessagePart.class, new UIMessagePartDeserializer(dataTypes));
    }
}
