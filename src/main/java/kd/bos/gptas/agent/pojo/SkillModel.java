/*
 * A mutable bean for one skill: id, number, name, the agent name in api, and that agent's JSON
 * definition kept as raw text in inputContent, which nothing here parses or checks.
 */
package kd.bos.gptas.agent.pojo;

/**
 * 技能
 */
public class SkillModel {

    private Long id;
    private String number;
    private String name;
    /**
     * 技能使用的智能体名称
     */
    private String api;
    /**
     * 技能定义（智能体的 JSON 定义）
     */
    private String inputContent;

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

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getInputContent() {
        return inputContent;
    }

    public void setInputContent(String inputContent) {
        this.inputContent = inputContent;
    }
}
