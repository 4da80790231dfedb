/*
 * Serializable bean for one model answer: a success flag, an error code and message, and the
 * LLMData payload.
 */
package kd.bos.gptas.qa.model;

import java.io.Serializable;

/**
 * 大模型回答消息：调用是否成功、错误码和错误信息，以及回答数据
 */
public class LLMAPIMsg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive boolean, so an unset status reads as false.
     */
    private boolean status;
    private String errCode;
    private String errMsg;
    /**
     * Serializing this object requires LLMData to be Serializable whenever data is not null.
     */
    private LLMData data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public LLMData getData() {
        return data;
    }

    public void setData(LLMData data) {
        this.data = data;
    }
}
