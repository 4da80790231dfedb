/*
 * Wraps the service's acknowledgement of a submitted LLM request. convert turns a result map into
 * an instance carrying the task id and throws a ChatException when the call failed, while error
 * builds a failed instance without throwing.
 */
package kd.bos.gptas.agent.llm.model;

import java.util.Map;

import kd.bos.gptas.autoact.exception.ChatException;

/**
 * 请求llm返回响应类
 *
 */
public class AiServiceResponse {

    private boolean status;
    /**
     * taskId
     */
    private String taskId;
    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 将ai返回json字符串转为对象
     *
     * @param result ai返回json字符串
     */
    public static AiServiceResponse convert(Map<String,Object> result) {
        AiServiceResponse aiServiceResponse = new AiServiceResponse();
        // Status is true only for a non-null Boolean true; a missing key counts as failure.
        aiServiceResponse.status = result.get("status") != null && (Boolean) result.get("status");
        if (!aiServiceResponse.status) {
            aiServiceResponse.errMsg = (String) result.get("errMsg");
            throw new ChatException(aiServiceResponse.errMsg);
        }
        Map<String,Object> data = (Map<String,Object>) result.get("data");
        // The task id comes from the snake-case task_id key of the data map.
        aiServiceResponse.taskId = (String) data.get("task_id");
        return aiServiceResponse;
    }

    /**
     * Unlike convert, this records the failure for the caller to check through isStatus.
     */
    public static AiServiceResponse error(String message) {
        AiServiceResponse aiServiceResponse = new AiServiceResponse();
        aiServiceResponse.status = false;
        aiServiceResponse.errMsg = message;
        return aiServiceResponse;
    }

    public boolean isStatus() {
        return status;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
