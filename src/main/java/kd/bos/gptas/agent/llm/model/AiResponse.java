/*
 * Holds one parsed reply from an LLM call: request id, error code, status flag and a nested value
 * carrying the generated text and reference information. The static convert method accepts a reply
 * only when errCode is 0 and status is true, and then maps the whole JSON object onto this class
 * with a shared Gson instance. Every other reply, and any parsing error, surfaces as a
 * ChatException.
 */
package kd.bos.gptas.agent.llm.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import kd.bos.gptas.autoact.exception.ChatException;

/**
 * 请求llm返回响应类
 *
 */
public class AiResponse {

    /**
     * Shared by all conversions, since Gson instances are thread-safe.
     */
    private final static Gson GSON = new Gson();

    private Data data;
    /**
     * 一次回话id
     */
    private String requestId;
    /**
     * http响应码
     */
    private String errCode;
    /**
     * 状态
     */
    private boolean status;

    /**
     * 将ai返回json字符串转为对象
     *
     * @param jsonObject ai返回json字符串
     */
    public static AiResponse convert(JsonObject jsonObject) {
        try {
            // A missing errCode or status makes get return null and the call throws, which the
            // catch below also wraps as a ChatException.
            int errCode = jsonObject.get("errCode").getAsInt();
            boolean status = jsonObject.get("status").getAsBoolean();
            if (errCode == 0 && status) {
                return GSON.fromJson(jsonObject, AiResponse.class);
            }
            // 返回失败，则抛出异常
            throw new ChatException(jsonObject.get("message").getAsString() + "(error_code=" + errCode + ")");
        } catch (Exception e) {
            // Also catches the ChatException thrown just above, so every failure leaves through
            // asChatException; e.g. errCode 500 with message busy gives busy(error_code=500).
            throw ChatException.asChatException(e);
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Response{" +
                "data=" + data +
                ", requestId='" + requestId + '\'' +
                ", errCode='" + errCode + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * Body of a successful reply; Gson fills llmValue and referenceInfos from the data object's
     * fields of the same names.
     */
    public static class Data {
        private String llmValue;
        private String referenceInfos;

        public String getLlmValue() {
            return llmValue;
        }

        public void setLlmValue(String llmValue) {
            this.llmValue = llmValue;
        }

        public String getReferenceInfos() {
            return referenceInfos;
        }

        public void setReferenceInfos(String referenceInfos) {
            this.referenceInfos = referenceInfos;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "llmValue='" + llmValue + '\'' +
                    ", referenceInfos='" + referenceInfos + '\'' +
                    '}';
        }
    }


}
