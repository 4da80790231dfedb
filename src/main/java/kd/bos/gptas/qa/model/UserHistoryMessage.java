/*
 * Holds one question-and-answer turn of a chat session as three plain strings, and decides from a
 * list of such turns whether a new question follows up on an answered one.
 */
package kd.bos.gptas.qa.model;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话中的一轮问答：用户的问题、发给模型的内容和模型的回答
 */
public class UserHistoryMessage {

    /**
     * 用户的问题
     */
    private String input;
    /**
     * 发给模型的内容（提示词）
     */
    private String user;
    /**
     * 模型的回答
     */
    private String assistant;

    /**
     * 会话中已有带回答的问题时，本次提问是追问
     */
    public static boolean isNextQuestion(List<UserHistoryMessage> historyMessages) {
        // A null history counts as a first question, and an empty list reaches the final false the
        // same way.
        if (historyMessages == null) {
            return false;
        }
        for (UserHistoryMessage message : historyMessages) {
            // Both sides must be non-blank, so a turn with input 报销 and a blank assistant reply
            // does not count, and a session whose only turn went unanswered still gives false.
            if (StringUtils.isNotBlank(message.getInput()) && StringUtils.isNotBlank(message.getAssistant())) {
                return true;
            }
        }
        return false;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }
}
