/*
 * Bean for a knowledge library with mutable fields and no validation; the id is a primitive long
 * and reads 0 until it is set, while the string fields stay null.
 */
package kd.bos.gptas.km.pojo;

/**
 * 知识库
 */
public class CorpusLibs {

    private long id;
    private String number;
    private String name;
    /**
     * 向量化方式，与 milvus 的 Config 名称一致
     */
    private String indexMethod;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public String getIndexMethod() {
        return indexMethod;
    }

    public void setIndexMethod(String indexMethod) {
        this.indexMethod = indexMethod;
    }
}
