/*
 * Bean for one knowledge item as returned by the knowledge API, with settable fields and a
 * classification list that is never null.
 */
package kd.bos.gptas.km.article;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识接口返回的一篇知识
 */
public class Content {

    /**
     * Primitive long, so an unset id reads as 0.
     */
    private long id;
    private String title;
    /**
     * 实体类型，知识为 Knowledge
     */
    private String entity_type;
    /**
     * 知识内容类型：Article、Answer 等
     */
    private String knowledgeContentType;
    private String content;
    /**
     * Primitive long, so it reads as 0 when the API gave no update time.
     */
    private long knowledgeUpdatedAt;
    /**
     * 分类：领域（domain）及其下的模块（module）
     */
    private List<Classifies> classifies = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEntity_type() {
        return entity_type;
    }

    public void setEntity_type(String entity_type) {
        this.entity_type = entity_type;
    }

    public String getKnowledgeContentType() {
        return knowledgeContentType;
    }

    public void setKnowledgeContentType(String knowledgeContentType) {
        this.knowledgeContentType = knowledgeContentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getKnowledgeUpdatedAt() {
        return knowledgeUpdatedAt;
    }

    public void setKnowledgeUpdatedAt(long knowledgeUpdatedAt) {
        this.knowledgeUpdatedAt = knowledgeUpdatedAt;
    }

    public List<Classifies> getClassifies() {
        return classifies;
    }

    public void setClassifies(List<Classifies> classifies) {
        // Null is swapped for an empty list, and the field starts as an empty list, so
        // getClassifies never returns null and callers can iterate it directly.
        this.classifies = classifies == null ? new ArrayList<>() : classifies;
    }
}
