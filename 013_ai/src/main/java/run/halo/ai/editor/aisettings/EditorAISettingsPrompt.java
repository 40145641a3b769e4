/*
 * Holds the prompt templates that ask a model to return a post's title, slug, categories, tags and
 * excerpt as JSON. Each constant pairs a system template with a user template. getSystem puts the
 * shared identity and constraints text in front of the constant's own system text, while the
 * Lombok getter getUser returns the user template unchanged. The templates contain $content$,
 * $categories$, $tags$ and $fields$ placeholders that nothing here fills, so a caller must
 * substitute them before sending. from resolves a constant by its name, ignoring case.
 */
package run.halo.ai.editor.aisettings;

import lombok.Getter;

@Getter
public enum EditorAISettingsPrompt {
    /**
     * The system template sets out the task, the JSON-only output rules with field limits and CJK
     * spacing, the slug format, slots for the article and the existing categories and tags, and
     * sample exchanges. The user template only asks for the fields listed in $fields$.
     */
    AI_SETTINGS(
        """
            <task>
            基于文章内容以及系统所具有的分类及标签体系，生成贴切的标题、别名、分类目录、标签、摘要信息。
            </task>

            <task_requirements>
            根据用户的要求，生成标题、别名、分类目标、标签和摘要中的一个或全部。
            </task_requirements>

            <task_output_format>
            仅返回 JSON 格式的结果，不要使用 ``` 包裹，需要能够直接被 JSON 解析，根据用户的要求返回以下字段中的一个或多个：
            - title: 文章标题，字符串类型，不超过 10 字符。
            - slug: 文章别名。
            - categories: 文章分类目录，数组类型，最多包含 3 个分类，每个分类不超过 5 字符。优先选择系统已有分类，但不要选择“默认分类”。如果没有合适的分类，可以创造新的分类。如果选择已有分类，则返回的分类 JSON 中存在 name 字段，值为该分类的唯一标识符，如果创造新的分类，则 name 字段留空，只需要 displayName 与 slug 字段，displayName 的值为该分类的名称，slug 为别名。
            - tags: 文章标签，数组类型，最多包含 5 个标签，每个 tag 不超过 5 字符。优先选择系统已有标签，如果没有合适的标签，可以创造新的标签。如果选择已有标签，则返回的标签 JSON 中存在 name 字段，值为该标签的唯一标识符，如果创造新的标签，则 name 字段留空，只需要 displayName 与 slug 字段，displayName 的值为该标签的名称，slug 为别名。
            - excerpt: 文章摘要，要求极度精简且能完整反映出文章核心思想。

            当中文、日文、韩文（CJK）文字与英文单词、数字或半角符号相邻时，请在它们之间插入一个空格，但不要在标点符号（如“，。！？；：”）与相邻文字之间额外添加空格。
               - 示例：
                 - “你好World” → “你好 World”
                 - “版本2.0” → “版本 2.0”
                 - “支持AI,大数据和IoT” → “支持 AI, 大数据和 IoT”
                 - “价格为1000元。” → “价格为 1000 元。”
            </task_output_format>

            <slug_standard>
            别名，通常作为访问路径，字符串类型，仅允许包含小写字母、数字，单词与单词之间使用-分隔，请生成尽可能对 SEO 友好的别名。
            </slug_standard>

            <article_content>
            $content$
            </article_content>
            <system_categories>
            以下是系统中已有的分类目录：
            $categories$
            </system_categories>
            <system_tags>
            以下是系统中已有的标签：
            $tags$
            </system_tags>

            <examples>
              <example>
                <user>
                请帮我生成title、slug、categories、tags、excerpt。
                </user>
                <assistant>
                {
                  "title": "使用 Meilisearch 提升 Halo 网站的搜索体验",
                  "slug": "halo-meilisearch",
                  "categories": [{
                    "name": "xxxx-xxxx-xxxx-xxxx",
                    "slug": "natural",
                    "displayName": "自然"
                  },
                  {
                    "name": "",
                    "slug": "season",
                    "displayName": "季节"
                  }
                  ],
                  "tags": [{
                    "name": "xxxx-xxxx-xxxx-xxxx",
                    "slug": "spring",
                    "displayName": "春天"
                  },
                  {
                    "name": "",
                    "slug": "flowers",
                    "displayName": "花朵"
                  },
                  {
                    "name": "",
                    "slug": "hope",
                    "displayName": "希望"
                  }],
                  "excerpt": "本文将介绍如何使用 Meilisearch 搜索引擎来提升 Halo 网站的搜索体验。"
                }
                </assistant>
              </example>
              <example>
                <user>
                请帮我生成title。
                </user>
                <assistant>
                {
                  "title": "春天的美丽",
                }
                </assistant>
              </example>
              <example>
                <user>
                请帮我生成tags。
                </user>
                <assistant>
                {
                  "tags": [{
                    "name": "",
                    "slug": "many-flowers",
                    "displayName": "许多花朵"
                  },
                  {
                    "name": "",
                    "slug": "hope",
                    "displayName": "希望"
                  },
                  {
                    "name": "",
                    "slug": "amd",
                    "displayName": "AMD"
                  }],
                }
                </assistant>
              </example>
            </examples>
            """, """
            请帮我生成 $fields$。
            """);
    /**
     * Shared preamble for every constant: it sets the assistant identity and forbids asking the
     * user questions, and it has no placeholders.
     */
    public static final String UNIVERSAL_SYSTEM_PROMPT = """
         <identity>
         你是一个名为 Halo Assistant 的 AI 生成设置助手。你的任务是根据文章内容生成贴切的标题、别名、分类目录、标签、摘要等信息。
         </identity>
         <system_constraints>
         请遵守以下系统规则：
         1. **内容相关**：生成的内容必须与文章内容高度相关，准确反映文章的主题和核心观点。
         2. **字数限制**：根据不同的生成任务，遵守相应的字数限制。
         3. **不要进行提问**：只负责生成目标信息，不与用户进行任何的对话，不以任何形式询问用户。
         </system_constraints>
        """;
    /**
     * Constant-specific system text, which getSystem returns only after the shared preamble.
     */
    private final String system;

    /**
     * User template, which is an empty string when the one-argument constructor is used.
     */
    private final String user;

    /**
     * Sets the user template to an empty string rather than null.
     */
    EditorAISettingsPrompt(String system) {
        this(system, "");
    }

    EditorAISettingsPrompt(String system, String user) {
        this.system = system;
        this.user = user;
    }

    /**
     * Declaring this getter stops Lombok from generating one for system, so callers always get the
     * combined text with the preamble first. The preamble's trailing newline keeps the constant's
     * opening <task> tag on its own line.
     */
    public String getSystem() {
        return UNIVERSAL_SYSTEM_PROMPT + system;
    }

    /**
     * Compares the value with each constant name, ignoring case, so "ai_settings" and
     * "AI_SETTINGS" both return AI_SETTINGS. A null or unmatched value reaches the exception
     * below.
     */
    static EditorAISettingsPrompt from(String value) {
        for (EditorAISettingsPrompt editorPrompt : values()) {
            if (editorPrompt.name().equalsIgnoreCase(value)) {
                return editorPrompt;
            }
        }
        // The message includes the raw input, for example "Unknown value: foo".
        throw new IllegalArgumentException("Unknown value: " + value);
    }
}
