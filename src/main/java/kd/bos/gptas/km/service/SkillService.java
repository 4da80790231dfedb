/*
 * Looks up a skill's model by its number.
 */
package kd.bos.gptas.km.service;

import kd.bos.gptas.agent.pojo.SkillModel;

public interface SkillService {

    /**
     * 根据技能编号查询技能模型
     */
    SkillModel getSkillByNum(String number);
}
