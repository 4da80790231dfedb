/*
 * Loads one skill corpus record by number through the cached single-record loader. Its id, name,
 * api and input content are copied into a SkillModel.
 */
package kd.bos.gptas.km.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.agent.pojo.SkillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SkillServiceImpl implements SkillService {

    private static final String ENTITY_SKILL = "bos_skillcorpus";

    @Override
    public SkillModel getSkillByNum(String number) {
        SkillModel skill = new SkillModel();
        // A blank number, like a missing record below, yields an empty model rather than null.
        if (StringUtils.isBlank(number)) {
            return skill;
        }
        List<String> selectedFields = Arrays.asList("id", "name", "api", "inputcontent_tag");
        QFilter[] qFilters = new QFilter[] {new QFilter("number", "=", number)};
        // Fields are requested as one comma-joined string, "id,name,api,inputcontent_tag".
        DynamicObject skillObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_SKILL, String.join(",", selectedFields), qFilters);
        if (null == skillObj) {
            return skill;
        }
        Long id = skillObj.getLong("id");
        String name = skillObj.getString("name");
        String api = skillObj.getString("api");
        String content = skillObj.getString("inputcontent_tag");
        skill.setId(id);
        // The number is taken from the argument, not from the record, since that field isn't
        // selected.
        skill.setNumber(number);
        skill.setName(name);
        skill.setApi(api);
        skill.setInputContent(content);

        return skill;
    }
}
