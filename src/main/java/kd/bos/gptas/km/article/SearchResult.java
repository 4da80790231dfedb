/*
 * One page of knowledge API results plus its paging state; because number counts from 0, the final
 * page of 5 pages has number 4.
 */
package kd.bos.gptas.km.article;

import java.util.List;

/**
 * 知识接口的分页结果：本页内容、总页数、页码（从 0 开始）、是否最后一页
 */
public class SearchResult {

    /**
     * Has no default, so it stays null when nothing is set.
     */
    private List<Content> content;
    private int totalPages;
    private int number;
    private boolean last;

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
