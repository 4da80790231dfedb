/*
 * Loads an assistant record by its number and maps it into an AssistantModel, together with its
 * linked corpus libraries and the skills enabled for it. search reads the record with a fixed
 * field list from the cache, fills the plain fields, then hands the same loaded object to
 * getLibsByAssistant and getEnableSkillByAssistant. The skill helper runs a second cached load for
 * the enabled skill ids. A blank number or a missing record yields an empty model rather than
 * null.
 */
package kd.bos.gptas.agent.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.agent.pojo.AssistantModel;
import kd.bos.gptas.agent.pojo.SkillModel;
import kd.bos.gptas.km.pojo.CorpusLibs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

public class AssistantDaoImpl implements AssistantDao {
	
	private static final String ENTITY_ASSISTANT = "bos_corpus_assistant";
	private static final String ENTITY_SKILL = "bos_skillcorpus";

	@Override
	public AssistantModel search(String assistantNumber) {
		
		// The model is created before any check so that each early return hands back a non-null,
		// empty instance.
		AssistantModel assistant = new AssistantModel();
		if (StringUtils.isBlank(assistantNumber))
			return assistant;

		// Only these fields are loaded; the "skillconfentry." entries bring in the skill rows that
		// getEnableSkillByAssistant reads, so any field read below must also be listed here.
		List<String> selectedFields = Arrays.asList(
				"id", "name", "libs", "prompt", "des", "intention", 
				"skillconfentry.skill", "skillconfentry.skillenable");
		QFilter[] qFilters = new QFilter[] {
				new QFilter("number", "=", assistantNumber),
		};
		// The field list is passed as one comma-joined string, e.g. "id,name,libs,prompt,...".
		DynamicObject assistantObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANT, String.join(",", selectedFields), qFilters);
		if (null == assistantObj)
			return assistant;

		Long id = assistantObj.getLong("id");
		assistant.setId(id);
		assistant.setNumber(assistantNumber);
		String name = assistantObj.getString("name");
		assistant.setName(name);
		String promptValue = assistantObj.getString("prompt");
		// The prompt is stored as text: "123" becomes 123L, while blank text leaves 0L;
		// non-numeric text makes Long.valueOf throw NumberFormatException.
		Long promptId = 0L;
		if (StringUtils.isNotBlank(promptValue)) {
			promptId = Long.valueOf(promptValue);
		}
		assistant.setPromptId(promptId);
		String des = assistantObj.getString("des");
		assistant.setDes(des);
		String intention = assistantObj.getString("intention");
		assistant.setIntention(intention);

		List<CorpusLibs> libs = getLibsByAssistant(assistantObj);
		// Libraries and skills are only set when non-empty, so otherwise the model keeps whatever
		// default AssistantModel gives these lists.
		if (CollectionUtils.isNotEmpty(libs)) {
			assistant.setLibs(libs);
		}
		
		List<SkillModel> enableSkills = getEnableSkillByAssistant(assistantObj);
		if (CollectionUtils.isNotEmpty(enableSkills)) {
			assistant.setEnabledSkills(enableSkills);
		}
		
		return assistant;
	}

	/**
	 * 根据智能助手获取关联语料库
	 * 
	 * @param assistant 智能助手数据
	 * @return libs 语料库信息
	 */
	private List<CorpusLibs> getLibsByAssistant(DynamicObject assistant) {
		// Each row of "libs" holds the referenced corpus under "fbasedataid".
		DynamicObjectCollection libObjCol = assistant.getDynamicObjectCollection("libs");
		if (CollectionUtils.isEmpty(libObjCol))
			return new ArrayList<>(0);
		
		List<CorpusLibs> libs = new ArrayList<>(libObjCol.size());
		for (DynamicObject libObj : libObjCol) {
			CorpusLibs lib = new CorpusLibs();
			// Rows with no referenced corpus are skipped and the CorpusLibs created for them is
			// dropped.
			if (null == libObj.get("fbasedataid"))
				continue;
			DynamicObject corpusObj = libObj.getDynamicObject("fbasedataid");
			lib.setId(corpusObj.getLong("id"));
			lib.setNumber(corpusObj.getString("number"));
			lib.setName(corpusObj.getString("name"));
			lib.setIndexMethod(corpusObj.getString("indexmethod"));
			libs.add(lib);
		}
		
		return libs;
	}
	
	/**
	 * 根据智能助手获取技能信息
	 * 
	 * @param assistant 智能助手数据
	 * @return enableSkills 有效技能信息
	 */
	private List<SkillModel> getEnableSkillByAssistant(DynamicObject assistant) {
		DynamicObjectCollection skillConfs = assistant.getDynamicObjectCollection("skillconfentry");
		if (CollectionUtils.isEmpty(skillConfs))
			return new ArrayList<>(0);
	
		// Collects ids of rows whose skillenable flag is true, in entry order.
		List<Long> enableSkillIds = new ArrayList<>(skillConfs.size());
		for (DynamicObject skillConf : skillConfs) {
			boolean skillEnable = skillConf.getBoolean("skillenable");
			if (!skillEnable)
				continue;
			// "skill_id" reads the referenced skill's id without loading the skill object itself.
			Long skillId = skillConf.getLong("skill_id");
			enableSkillIds.add(skillId);
		}
		if (CollectionUtils.isEmpty(enableSkillIds))
			return new ArrayList<>(0);
		
		// The result is keyed by primary key; ids with no matching skill record are simply absent,
		// and a repeated id appears only once.
		Map<Object, DynamicObject> skillObjMap = BusinessDataServiceHelper.loadFromCache(
				ENTITY_SKILL, "id,number,name,api,inputcontent_tag", 
				new QFilter[] {
						new QFilter("id", "in", enableSkillIds),
				});
		if (null == skillObjMap || skillObjMap.isEmpty())
			return new ArrayList<>(0);
		
		List<SkillModel> enableSkills = new ArrayList<>(skillConfs.size());
		// Output order follows the map's iteration, not the entry order; the key is cast to Long.
		for (Map.Entry<Object, DynamicObject> entry : skillObjMap.entrySet()) {
			SkillModel skill = new SkillModel();
			skill.setId((Long) entry.getKey());
			DynamicObject skillObj = entry.getValue();
			skill.setNumber(skillObj.getString("number"));
			skill.setName(skillObj.getString("name"));
			skill.setApi(skillObj.getString("api"));
			skill.setInputContent(skillObj.getString("inputcontent_tag"));
			enableSkills.add(skill);
		}
		return enableSkills;
	}

}
