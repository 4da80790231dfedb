/*
 * Scheduled job that collects the numbers of knl_group records with status C, level 1 and enabled,
 * optionally limited to the assistant number passed as "type". It then hands these numbers, with
 * the full job parameters, to ArticleHandler.importArticle.
 */
package kd.bos.gptas.km;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.km.knowledage.ArticleHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class KnlSynchronScheduleTask extends AbstractTask {

    @Override
    public void setTaskId(String id) {
        // Each id the scheduler sets gets the class name as prefix, e.g. "42" becomes
        // "KnlSynchronScheduleTask42".
        super.setTaskId("KnlSynchronScheduleTask" + id);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // 根据助手编码查询知识库列表, 获取知识库列表
        final String assistantNumber = (String) map.get("type");
        List<String> domains = getDomains(assistantNumber);
        // 文档处理
        ArticleHandler.importArticle(domains, map);

    }

    private List<String> getDomains(final String assistantNumber) {
        List<String> domains = new ArrayList<>(20);
        QFilter[] qFilters = new QFilter[4];
        qFilters[0] = new QFilter("status", "=", "C");
        qFilters[1] = new QFilter("level", "=", 1);
        qFilters[2] = new QFilter("enable", "=", "1");
        // With a blank number the fourth filter slot stays null instead of holding a type
        // condition.
        if (StringUtils.isNotBlank(assistantNumber)) {
            qFilters[3] = new QFilter("type", "=", assistantNumber);
        }
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group", "number", qFilters);
        // Numbers are added in the map's iteration order; an empty result yields an empty list.
        for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
            DynamicObject group = entry.getValue();
            String number = group.getString("number");
            domains.add(number);
        }
        return domains;
    }
}
