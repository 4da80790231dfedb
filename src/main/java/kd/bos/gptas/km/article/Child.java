/*
 * One node of a classification chain: a type, a code and at most one nested child, so nodes link
 * into a path such as a domain followed by a module.
 */
package kd.bos.gptas.km.article;

/**
 * 分类节点：类型（domain 领域、module 模块）、编码及下级节点
 */
public class Child {

    private String type;
    private String code;
    private Child child;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Child getChild() {
        return child;
    }

    public void setChild(Child child) {
        this.child = child;
    }
}
