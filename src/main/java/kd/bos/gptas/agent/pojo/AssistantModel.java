/*
 * A mutable bean describing an assistant: its id, number and name, the id of the prompt it uses,
 * two free-text fields, the corpus libraries it draws on and the skills enabled for it. Accessors
 * only store and return fields, with no checks, so any field may be null.
 */
package kd.bos.gptas.agent.pojo;

import java.util.List;

import kd.bos.gptas.km.pojo.CorpusLibs;

/**
 * 智能助手
 */
public class AssistantModel {

    private Long id;
    private String number;
    private String name;
    /**
     * 助手使用的提示词 id
     */
    private Long promptId;
    private String des;
    private String intention;
    /**
     * The setter stores the list reference it is given and the getter returns that same list, so a
     * change made through either reference is seen through the other.
     */
    private List<CorpusLibs> libs;
    /**
     * Each entry is a SkillModel, which carries the agent name it uses in api and that agent's
     * JSON definition in inputContent.
     */
    private List<SkillModel> enabledSkills;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getPromptId() {
        return promptId;
    }

    public void setPromptId(Long promptId) {
        this.promptId = promptId;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getIntention() {
        return intention;
    }

    public void setIntention(String intention) {
        this.intention = intention;
    }

    public List<CorpusLibs> getLibs() {
        return libs;
    }

    public void setLibs(List<CorpusLibs> libs) {
        this.libs = libs;
    }

    public List<SkillModel> getEnabledSkills() {
        return enabledSkills;
    }

    public void setEnabledSkills(List<SkillModel> enabledSkills) {
        this.enabledSkills = enabledSkills;
    }
}
