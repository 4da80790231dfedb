/*
 * Carries the fields of one streamed question-and-answer request as a plain bean whose getters
 * return whatever was set, with no checks or defaults.
 */
package kd.bos.gptas.qa.webapi;

/**
 * 流式问答请求：请求 id、问题、知识库编码和会话 id
 */
public class ReqQAModel {

    /**
     * Unset fields stay null, and nothing in this class fills or validates them.
     */
    private String requestId;
    private String question;
    private String number;
    private String chatSessionId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }
}
