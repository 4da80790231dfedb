/*
 * Wraps the top node of one classification path of a knowledge item.
 */
package kd.bos.gptas.km.article;

/**
 * 知识的一个分类
 */
public class Classifies {

    private Child child;

    public Child getChild() {
        return child;
    }

    public void setChild(Child child) {
        this.child = child;
    }
}
