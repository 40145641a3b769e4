package run.halo.ai.providers.inkai.api.chat;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import run.halo.ai.providers.inkai.api.BaseRequest;
import run.halo.ai.providers.inkai.api.ChatRole;

/**
 * A chat: the earlier turns in {@code messages}, the new question in {@code content}.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ChatRequest extends BaseRequest {

    private String system;

    private List<Message> messages;

    public record Message(ChatRole role, String content) {
    }
}
