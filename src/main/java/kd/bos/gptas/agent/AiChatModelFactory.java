/*
 * Creates chat models for the agent framework. A tenant property decides the kind of model: when
 * it is "true", each call gets a new local model built from a fixed prompt number. Otherwise a
 * prompt id is parsed from the model name and one cached AiAsyncChatModel per id is returned.
 * createDefaultModel builds a new model for the default prompt id each time and does not use the
 * cache.
 */
package kd.bos.gptas.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.gptas.agent.llm.AiAsyncChatModel;
import kd.bos.gptas.agent.llm.LocalAsyncChatModel;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.sdk.kingscript.config.ConfigurableItem;

import org.apache.commons.lang3.StringUtils;

/**
 * ChatModel工厂类，用于创建ChatModel实例
 */
public class AiChatModelFactory implements ChatModelFactory {
    // 按promptId缓存llm
    private static final Map<Long, AiAsyncChatModel> instances = new ConcurrentHashMap<>();

    // 本地小语言模型总开关
    @ConfigurableItem(desc = "GPT code generate Local enable")
    public static final String GPT_LOCAL_ENABLE = "gpt.local.enable";
    // 默认
    private static final long COMMON_PROMPT_ID = 1944994967177629696L;

    // 本地小语言模型编号
    public static final String LOCAL_PROMPTNUMBER = "prompt-240415C02B7731";

    @Override
    public ChatModel createDefaultModel() {
        return AiAsyncChatModel.builder()
                .promptId(COMMON_PROMPT_ID)
                .build();
    }

    @Override
    public ChatModel createModel(String chatModelName) {
        return buildChatModel(chatModelName);
    }

    private ChatModel buildChatModel(String chatModelName) {
        // The property is read per tenant, and it reads as "false" when unset.
        String isLocal = SystemPropertyUtils.getProptyByTenant(GPT_LOCAL_ENABLE, String.valueOf(Boolean.FALSE));
        // Only the exact, case-sensitive string "true" turns on the local model. In that case
        // chatModelName is ignored.
        if (StringUtils.isNotBlank(isLocal) && "true".equals(isLocal)) {
            String promptNumber = getLocalPromptNumber();
            return LocalAsyncChatModel.builder()
                    .promptNumber(promptNumber)
                    .build();
        }
        long promptId = findPromptId(chatModelName);
        return getInstance(promptId);
    }

    private static AiAsyncChatModel getInstance(long promptId) {
        // The cache is static, so every factory instance shares one model per prompt id. The first
        // request for an id creates its model.
        return instances.computeIfAbsent(promptId, AiAsyncChatModel::new);
    }

    /**
     * 从模型名称中解析最后一个"prompt-"之后的promptId，无法解析时返回默认promptId
     */
    private long findPromptId(String chatModelName) {
        boolean isPrompt = chatModelName.contains(AssistantConstants.ASSISTANT_PROMPT_PREFIX);
        if (isPrompt) {
            // The prefix acts as the separator, and the text after its last occurrence is parsed.
            // For example, "x-prompt-123" splits into "x-" and "123", which gives 123.
            // "prompt-abc" fails to parse and falls back to the default id.
            String[] promptIds = chatModelName.split(AssistantConstants.ASSISTANT_PROMPT_PREFIX);
            try {
                return Long.parseLong(promptIds[promptIds.length - 1]);
            } catch (Exception e) {
                return COMMON_PROMPT_ID;
            }
        }
        return COMMON_PROMPT_ID;
    }

    private String getLocalPromptNumber() {
        return LOCAL_PROMPTNUMBER;
    }
}
