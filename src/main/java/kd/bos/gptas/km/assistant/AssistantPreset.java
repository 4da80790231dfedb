/*
 * Fixed table that maps preset assistant ids to icon paths, filled once in a static block and read
 * through two lookups that accept null.
 */
package kd.bos.gptas.km.assistant;

import java.util.HashMap;
import java.util.Map;

/**
 * 预置助手（随产品发布的助手数据，见 data/bos_corpus_assistant.json）及其图标
 */
public class AssistantPreset {

    /**
     * 预置助手 id -> 图标的相对地址
     */
    private static final Map<Long, String> PRESET_ICONS = new HashMap<>();

    static {
        // 知识问答助手，问答反馈默认记在它名下
        PRESET_ICONS.put(100000L, "/images/pc/other/gptas_assistant_qa.png");
    }

    /**
     * A null id gives false.
     */
    public static boolean isPresetAssistant(Long assistantId) {
        return assistantId != null && PRESET_ICONS.containsKey(assistantId);
    }

    /**
     * 预置助手的图标地址，非预置助手为 null
     */
    public static String getIconUrl(Long assistantId) {
        return assistantId == null ? null : PRESET_ICONS.get(assistantId);
    }
}
