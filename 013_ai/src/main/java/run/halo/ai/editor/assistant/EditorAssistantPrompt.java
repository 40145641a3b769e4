/*
 * Each constant holds a system instruction and a user template. getSystem returns the shared
 * instruction followed by the constant's own. getUser returns the template unchanged, leaving its
 * brace placeholders for the caller to fill. Lombok's class-level getter generates getUser but
 * skips getSystem, which is written by hand.
 */
package run.halo.ai.editor.assistant;

import lombok.Getter;

/**
 * The writing assistant's actions. Each user text is a template whose parameters the service
 * fills: selectedText, beforeContent, afterContent, prompt, tone or language.
 */
@Getter
public enum EditorAssistantPrompt {
    SUMMARIZE("用简洁的语言概括给定文本的要点。", "请概括以下内容：\n{selectedText}"),
    TRANSLATE("把给定文本翻译成目标语言，保持原有格式与语气。", "请把以下内容翻译成{language}：\n{selectedText}"),
    /**
     * CONTINUE_WRITING and CUSTOM_WRITE use the text before and after the cursor rather than the
     * selection; CUSTOM_WRITE and CUSTOM_EDIT also need {prompt}.
     */
    CONTINUE_WRITING("根据光标前后的内容，在光标处自然地续写，使前后衔接通顺。",
        "光标前的内容：\n{beforeContent}\n光标后的内容：\n{afterContent}\n请续写光标处的内容。"),
    SIMPLIFY_LANGUAGE("用更简单易懂的语言改写给定文本，保持原意。", "请简化以下内容：\n{selectedText}"),
    MAKE_SHORTER("在保持要点的前提下缩短给定文本。", "请缩短以下内容：\n{selectedText}"),
    MAKE_LONGER("在不偏离主题的前提下扩写给定文本，补充细节。", "请扩写以下内容：\n{selectedText}"),
    IMPROVE_WRITING("改进给定文本的表达，使其更流畅、准确。", "请改进以下内容：\n{selectedText}"),
    FIX_SPELLING_AND_GRAMMAR("修正给定文本中的拼写与语法错误，不改变原意。", "请修正以下内容：\n{selectedText}"),
    EXPLAIN_THIS("解释给定文本的含义，必要时补充背景知识。", "请解释以下内容：\n{selectedText}"),
    /**
     * CHANGE_TONE needs {tone} and TRANSLATE needs {language}, each alongside {selectedText}.
     */
    CHANGE_TONE("按要求的语气改写给定文本。", "请用{tone}的语气改写以下内容：\n{selectedText}"),
    CUSTOM_WRITE("按用户的要求在光标处写作，使结果与前后内容衔接。",
        "要求：{prompt}\n光标前的内容：\n{beforeContent}\n光标后的内容：\n{afterContent}"),
    CUSTOM_EDIT("按用户的要求修改给定文本。", "要求：{prompt}\n需要修改的内容：\n{selectedText}");

    /**
     * Shared by every action; the action's own text follows it.
     */
    public static final String UNIVERSAL_SYSTEM_PROMPT = """
        你是 Halo 编辑器中的写作助手。只输出处理后的正文，不与用户对话，不解释你做了什么，
        使用与原文相同的语言（翻译除外）并保留原有的 Markdown 或 HTML 格式。
        """;

    private final String system;

    private final String user;

    EditorAssistantPrompt(String system, String user) {
        this.system = system;
        this.user = user;
    }

    public String getSystem() {
        // The shared text block ends with a newline, so the action's own instruction starts on a
        // line of its own.
        return UNIVERSAL_SYSTEM_PROMPT + system;
    }
}
