/*
 * Serializable carrier for one step of a large-model conversation. It holds a sequence number, raw
 * JSON, stream and end flags, and session and task ids. It also holds the reply text built up so
 * far and the cited files.
 */
package kd.bos.gptas.qa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 大模型对话数据
 */
public class LLMData implements Serializable {


    /**
     * 流式输出的序号
     */
    private int seqNo;

    /**
     * 大模型json数据
     */
    private String jsonValue;

    /**
     * 是否流式
     */
    private boolean isStream;

    /**
     * 会话id
     */
    private String chatSessionId;

    /**
     * 本次对话是否结束
     */
    private boolean isEnd;


    /**
     * Reply text that concatLLMValue builds up across streamed pieces.
     */
    private String llmValue;
    private String taskId;

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getJsonValue() {
        return jsonValue;
    }

    public void setJsonValue(String jsonValue) {
        this.jsonValue = jsonValue;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    /**
     * Appends a piece with string concatenation, joining pieces in call order, e.g. "Hel" then
     * "lo" gives "Hello" when llmValue started as "".
     */
    public void concatLLMValue(String llmValue) {
        this.llmValue += llmValue;
    }


    /**
     * Starts as an empty list, so it is non-null unless setRefFileList stores null.
     */
    @ApiParam("引用文件列表")
    private List<RefFile> refFileList = new ArrayList<>();

    public List<RefFile> getRefFileList() {
        return refFileList;
    }

    public void setRefFileList(List<RefFile> refFileList) {
        this.refFileList = refFileList;
    }
}
