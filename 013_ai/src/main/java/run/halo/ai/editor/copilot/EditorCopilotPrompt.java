/*
 * Holds the system and user prompt texts for inline completion: the system text asks the model for
 * only the words to insert at the cursor, at most one sentence, and the user text holds the two
 * placeholders.
 */
package run.halo.ai.editor.copilot;

import lombok.Getter;

/**
 * Prompt of the inline completion; the user text takes beforeContent and afterContent.
 */
@Getter
public enum EditorCopilotPrompt {
    COPILOT_PROMPT(
        """
            你是 Halo 编辑器中的行内补全助手。根据光标前后的内容，续写光标处最可能出现的一小段文字。
            只输出要插入的文字本身，不重复光标前后的内容，不做解释，不加引号，长度不超过一句话。
            """,
        """
            光标前的内容：
            {beforeContent}
            光标后的内容：
            {afterContent}
            """);

    private final String system;

    private final String user;

    EditorCopilotPrompt(String system, String user) {
        this.system = system;
        this.user = user;
    }
}
