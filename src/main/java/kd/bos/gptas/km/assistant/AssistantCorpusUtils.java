/*
 * Builds the home page's assistant cards from enabled assistant records, one ordered map per
 * record. A preset assistant with no icon of its own gets its preset icon turned into an image
 * url.
 */
package kd.bos.gptas.km.assistant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.km.IFrameUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 智能助手的工具方法
 */
public class AssistantCorpusUtils {

    /**
     * 首页的助手卡片：每个启用的助手一张，含 id、编码、名称、描述和图标；预置助手没有图标时用预置图标
     */
    public static List<Map<String, Object>> assistantForHomePage() {
        // Loads only the five fields the cards read, filtered to records whose enable is 1.
        DynamicObject[] assistants = BusinessDataServiceHelper.load("bos_corpus_assistant", "id,number,name,des,icon",
                new QFilter[]{new QFilter("enable", "=", "1")});
        List<Map<String, Object>> cards = new ArrayList<>(assistants.length);
        for (DynamicObject assistant : assistants) {
            Long id = assistant.getLong("id");
            String icon = assistant.getString("icon");
            // A stored icon always wins; the preset icon is used only when the stored one is blank
            // and the id is in AssistantPreset.
            if (StringUtils.isBlank(icon) && AssistantPreset.isPresetAssistant(id)) {
                icon = IFrameUtil.buildImageUrl(AssistantPreset.getIconUrl(id), true);
            }
            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, Object> card = new LinkedHashMap<>();
            // The id is put as a string, not a number.
            card.put("id", String.valueOf(id));
            card.put("number", assistant.getString("number"));
            card.put("name", assistant.getString("name"));
            card.put("description", assistant.getString("des"));
            card.put("icon", icon);
            cards.add(card);
        }
        return cards;
    }
}
