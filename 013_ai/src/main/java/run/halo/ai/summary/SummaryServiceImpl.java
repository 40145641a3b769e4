/*
 * Produces an AI chat summary of an article from its title and content. Each call reads the
 * current summary settings and rejects the request when the feature is off. It then picks a chat
 * client by the configured provider and sends a fixed system prompt plus a user prompt built from
 * the title and content. It returns the model's full chat response.
 */
package run.halo.ai.summary;

import lombok.RequiredArgsConstructor;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.ai.providers.AiClientGetter;
import run.halo.ai.supplier.SummaryConfigSupplier;

@Component
@RequiredArgsConstructor
public class SummaryServiceImpl implements SummaryService {

    private final AiClientGetter aiClientGetter;
    private final SummaryConfigSupplier summaryConfigSupplier;

    @Override
    public Mono<ChatResponse> generateSummary(String title, String content) {
        // This check runs when the method is called, before any Mono is built, so blank or null
        // content throws IllegalArgumentException straight to the caller rather than as an error
        // signal.
        Assert.hasText(content, "内容不能为空");
        // Settings are fetched on every call, so changed settings apply to the next summary; if
        // the supplier completes empty, the returned Mono is empty too and no model is called.
        return summaryConfigSupplier.get()
            .map(summaryConfig -> {
                if (!summaryConfig.isEnabled()) {
                    // Thrown inside map, so subscribers receive it as an error signal instead of a
                    // direct throw.
                    throw new ServerWebInputException("AI 文章总结功能未启用！");
                }
                var model = summaryConfig.getModel();
                // The provider only selects which client is used; the model name from the same
                // settings is passed separately in the options below.
                var aiClient = aiClientGetter.getChatClient(model.getProvider());
                // A low temperature of 0.2 reduces randomness in the wording of the summary.
                return aiClient
                    .prompt()
                    .system(SYSTEM_PROMPT)
                    .user(user -> user.text(USER_PROMPT_TEMPLATE)
                        .param("title", title)
                        .param("content", content)
                    )
                    .options(ChatOptions.builder()
                        .temperature(0.2d)
                        .model(model.getModel())
                        .build()
                    )
                    .call()
                    .chatResponse();
            });
    }

    /**
     * The param calls above fill the {title} and {content} placeholders; the tags keep the two
     * fields apart for the model.
     */
    private static final String USER_PROMPT_TEMPLATE = """
        <title>
        {title}
        </title>
        <content>
        {content}
        </content>
        """;

    /**
     * Sets the summary rules: 100 to 200 characters, the article's own language, a limited set of
     * HTML tags with <br /> between paragraphs, and spaces between CJK text and adjacent Latin
     * words or numbers, followed by one worked example.
     */
    private static final String SYSTEM_PROMPT = """
        <task>
        根据文章的标题和内容，生成一段简洁、准确的摘要。
        </task>
        
        <task_requirements>
        1. 摘要应当准确反映文章的核心内容和主要观点。
        2. 保持客观中立，不添加个人观点或评价。
        3. 摘要长度控制在 100-200 字之间。
        4. 保持语言简洁、流畅，避免重复和冗余表达。
        5. 不要使用"本文"、"作者"等自指表达。
        6. 摘要应当是完整的段落，而非要点列表。
        </task_requirements>

        <task_output_format>
        1. 仅返回摘要内容，不需要添加"摘要："等前缀。
        2. 允许仅使用以下 HTML 标签来丰富摘要内容: <p>、<ul>、<li>、<strong>、<code>、<em>、<a>、<br />。
        3. 分析文章内容所用的主要语言，并使用与文章相同的语言返回摘要。
        4. 如生成多段内容，请使用 <br /> 换行。
        5. 当中文、日文、韩文（CJK）文字与英文单词、数字或半角符号相邻时，请在它们之间插入一个空格，但不要在标点符号（如“，。！？；：”）与相邻文字之间额外添加空格。
           - 示例：
             - “你好World” → “你好 World”
             - “版本2.0” → “版本 2.0”
             - “支持AI,大数据和IoT” → “支持 AI, 大数据和 IoT”
             - “价格为1000元。” → “价格为 1000 元。”
        </task_output_format>

        <examples>
          <example>
            <user>
                <title>
                人工智能在医疗领域的应用与挑战
                </title>
                <content>
                随着人工智能技术的快速发展，其在医疗健康领域的应用日益广泛。从辅助诊断、药物研发到个性化治疗方案，AI正在改变传统医疗模式。
                在辅助诊断方面，基于深度学习的图像识别技术已能够帮助医生更准确地解读X光片、CT和MRI等影像学资料，提高疾病检出率。例如，一些AI系统在识别肺结节、乳腺癌早期征象等方面表现出接近或超过专业医生的水平。
                在药物研发领域，AI算法可以分析海量的分子结构数据，预测潜在药物的活性和毒性，大大缩短新药研发周期。一些制药公司已经开始利用这一技术筛选候选药物，取得了显著成效。
                个性化医疗是AI应用的另一重要方向。通过分析患者的基因组数据、病史和生活习惯等信息，AI系统可以为患者提供量身定制的治疗和预防方案，提高治疗效果，减少不良反应。
                然而，AI医疗也面临诸多挑战。首先是数据质量和隐私问题。医疗数据往往分散、异构且受到严格保护，获取高质量的训练数据集困难重重。其次，AI系统的"黑箱"特性使其决策过程难以解释，这在医疗这样的高风险领域尤其令人担忧。第三，医疗AI的监管和标准体系尚不完善，如何平衡创新与安全是一个棘手问题。
                此外，还存在伦理和法律责任问题。当AI系统参与医疗决策时，一旦出现错误，责任应当如何划分？AI是否会加剧医疗资源分配的不平等？这些问题都需要社会各界共同探讨。
                总之，AI在医疗领域展现出巨大潜力，但要充分发挥其价值，还需要技术、伦理、法律和社会等多方面的协同努力。
                </content>
            </user>
            <assistant>
                <p>人工智能在医疗健康领域的应用涵盖<strong>辅助诊断</strong>、<strong>药物研发</strong>和<strong>个性化医疗</strong>。<br />在辅助诊断方面，基于深度学习的图像识别技术帮助医生提升疾病检出率；在药物研发方面，AI 算法能够分析分子结构数据，加快新药研发进程；在个性化医疗方面，AI 系统通过基因组和病史分析为患者制定定制化方案。<br />然而，AI 医疗仍面临数据质量与隐私保护、决策透明度不足、监管不完善及伦理和法律责任等挑战。充分释放其潜力需要技术、伦理、法律与社会的共同推动。</p>
            </assistant>
          </example>
        </examples>
        """;
}
