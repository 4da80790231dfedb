package kd.bos.gptas.agent.llm.callback;

import java.util.Map;

/**
 * GPT返回值回调类
 *
 */
public interface ChatCallback {
    /**
     * 回调方法
     * @param response  返回值
     */
    void callBack(Map<String, Object> response);
}
