package run.halo.ai.core;

import java.util.List;

import run.halo.ai.core.ui.UIMessage;

/**
 * 消息上下文.
 *
 * @param <M> ui message type parameter
 */
public interface UIContext<M extends UIMessage<?>> {

    /**
     * Chat id.
     *
     * @return chat id
     */
    String getId();

    /**
     * Chat messages.
     *
     * @return chat messages
     */
    List<M> getMessages();

    /**
     * Submit trigger reason.
     *
     * @return trigger reason
     */
    String getTrigger();
}
