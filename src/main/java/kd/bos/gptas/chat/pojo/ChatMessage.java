/*
 * Sidebar chat message whose type and content are fixed at construction, with an optional id and a
 * url and link id that are set afterwards for link messages.
 */
package kd.bos.gptas.chat.pojo;

/**
 * 侧边栏的一条消息：回答（markdown）、引用链接或错误
 */
public class ChatMessage {

    /**
     * 消息 id，同一次回答的各段用同一个 id，前端据此拼接
     */
    private String id;
    /**
     * The type tells the front end how to render content.
     */
    private ChatType type;
    private String content;
    /**
     * 链接消息打开的地址
     */
    private String url;
    /**
     * 链接消息对应的知识 id
     */
    private String linkId;

    /**
     * Leaves id null; use the three-argument form when segments of one answer must be joined.
     */
    public ChatMessage(ChatType type, String content) {
        this.type = type;
        this.content = content;
    }

    public ChatMessage(String id, ChatType type, String content) {
        this(type, content);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ChatType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }
}
