/*
 * A Spring converter type that maps a list of UI messages to a list of Spring AI chat messages.
 */
package run.halo.ai.core;

import java.util.List;

import org.springframework.ai.chat.messages.Message;
import org.springframework.core.convert.converter.Converter;

import run.halo.ai.core.ui.UIMessage;

@FunctionalInterface
public interface ConvertToMessages extends Converter<List<? extends UIMessage<?>>, List<Message>> {
}
