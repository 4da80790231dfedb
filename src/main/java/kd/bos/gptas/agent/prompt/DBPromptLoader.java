/*
 * Loads prompt text from enabled rows of the bos_skillcorpus entity, matching the requested
 * resource against the number field and returning that row's inputcontent_tag. A tenant-level
 * property can switch the lookup off, and then null is returned. Resources whose name contains
 * .json are looked up leniently and yield null when missing, while any other name must be found or
 * a RuntimeException is thrown.
 */
package kd.bos.gptas.agent.prompt;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.autoact.prompt.loader.PromptLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.kingscript.config.ConfigurableItem;

import org.apache.commons.lang3.StringUtils;

/**
 * DB提示词加载, 目前使用技能中心数据
 *
 */
public class DBPromptLoader implements PromptLoader {

    @ConfigurableItem(desc = "GPT code generate prompt from db enable")
    public static final String GPT_PROMPT_DB_ENABLE = "kingscript.gpt.prompt.db.enable";

    @Override
    public String loadAlternative(String resource, String suffixName) {
        // Defaults to true when the tenant has no value; only the exact string false disables the
        // lookup.
        String promptDBEnable = SystemPropertyUtils.getProptyByTenant(GPT_PROMPT_DB_ENABLE, String.valueOf(Boolean.TRUE));
        if (String.valueOf(Boolean.FALSE).equals(promptDBEnable)) {
            return null;
        }

        if (StringUtils.isBlank(resource)) {
            throw new RuntimeException("DBPromptLoader.loadAlternative error: Resource name is empty.");
        }
        // 判断是否是路径模式
        int dotIndex = resource.lastIndexOf(".json");
        // lastIndexOf finds .json anywhere in the name, not only at its end; e.g. a.json.bak also
        // takes the path-mode branch.
        if (dotIndex == -1) {
            // 业务插件模式
            QFilter filter = new QFilter("number", "=", resource);
            return findPromptContent(filter).orElseThrow(() -> new RuntimeException("DBPromptLoader.loadAlternative error: Resource name not found in the database."));
        } else {
            // 路径模式
            QFilter filter = new QFilter("number", "=", resource);
            return findPromptContent(filter).orElse(null);
        }
    }

    private Optional<String> findPromptContent(QFilter qFilter) {
        QFilter enableFilter = new QFilter("enable", "=", true);
        // Only the first matching enabled row is used when several share a number.
        DynamicObject[] skills = BusinessDataServiceHelper.load("bos_skillcorpus", "number, name, inputcontent, inputcontent_tag", qFilter.and(enableFilter).toArray());
        if (skills != null && skills.length > 0) {
            String json = skills[0].getString("inputcontent_tag");
            // An empty inputcontent_tag counts as not found.
            return Optional.ofNullable(json).filter(StringUtils::isNotEmpty);
        }
        return Optional.empty();
    }
}
