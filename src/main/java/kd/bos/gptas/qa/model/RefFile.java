/*
 * Serializable bean for one knowledge item cited by an answer, holding its link, an optional start
 * time for a video segment and its data source id.
 */
package kd.bos.gptas.qa.model;

import java.io.Serializable;

/**
 * 回答引用的知识
 */
public class RefFile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 知识 id
     */
    private String id;
    private String name;
    private String number;
    /**
     * 打开知识的链接（社区知识为公开链接，录入和视频知识为分享链接）
     */
    private String url;
    /**
     * 视频知识引用分段的开始时间（秒）
     */
    private Long segTime;
    /**
     * 知识来源 id
     */
    private long dataSourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * A nullable Long, so null means no segment time was set; because the setter takes a
     * primitive, it cannot clear the value.
     */
    public Long getSegTime() {
        return segTime;
    }

    public void setSegTime(long segTime) {
        this.segTime = segTime;
    }

    /**
     * Primitive, so it reads as 0 when unset.
     */
    public long getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}
