/*
 * Carries the outcome of a GPT request: success flag, task id, error message and streamed text.
 * convertFromResult reads these from a result map, filling task id and text only on success and
 * the error message only on failure, while error builds a failed result directly.
 */
package kd.bos.gptas.agent.llm.model;

import java.util.Map;

import kd.bos.devportal.script.npm.gpt.KingScriptGPTServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * gpt返回结果
 *
 */
public class GPTResult {
    private static Log logger = LogFactory.getLog(KingScriptGPTServiceImpl.class);
    /**
     * 请求结果
     */
    private boolean status;
    /**
     * 本次会话 taskId
     */
    private String taskId;
    /**
     * 失败时错误信息
     */
    private String errMsg;

    /**
     * 流输出的返回值
     */
    private String llmValue;


    /**
     * Sets only status and message; taskId and llmValue remain null.
     */
    public static GPTResult error(String errMsg) {
        GPTResult gptResult = new GPTResult();
        gptResult.status = false;
        gptResult.errMsg = errMsg;
        return gptResult;
    }

    public static GPTResult convertFromResult(Map<String,Object> result) {
        GPTResult gptResult = new GPTResult();
        // A missing status key is read as false, so such a map is treated as a failure and takes
        // its errMsg, which may be null.
        gptResult.status = (boolean) (result.get("status") == null ? false : result.get("status"));
        if(gptResult.status) {
            Map<String,Object> data = (Map<String,Object>) result.get("data");
            // Both task_id and llmValue are taken from the same data map.
            gptResult.taskId = (String)data.get("task_id");
            if(result != null && result.get("data") != null){
                Map<String,Object> dataTmp = (Map<String, Object>) result.get("data");
                gptResult.llmValue = (String)dataTmp.get("llmValue");
            }
        }
        else {
            // On failure taskId and llmValue stay null.
            gptResult.errMsg = (String)result.get("errMsg");
        }
        return gptResult;
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getLlmValue() {
        return llmValue;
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

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }
}
