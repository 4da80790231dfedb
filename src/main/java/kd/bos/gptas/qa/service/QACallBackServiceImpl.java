/*
 * Receives a model callback response, finds the QACache entry for the task id in its data map,
 * adds that entry's request id to the response, and pushes the response as JSON onto the entry for
 * a polling caller to read. A response with no task id is logged as an error and dropped. A
 * response whose task id has no cache entry is dropped without logging.
 */
package kd.bos.gptas.qa.service;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.qa.QACache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 大模型返回值存储和推送
 */

public class QACallBackServiceImpl implements QACallBackService{
    private static final Log logger = LogFactory.getLog(QACallBackServiceImpl.class);

    @Override
    public void callBack(Map<String, Object> resp) {
        // A blank result means either data or data.taskId was missing. The check below handles
        // both cases the same way.
        String taskId = getTaskId(resp);
        if (StringUtils.isBlank(taskId)) {
            logger.error("can't get taskid。{}", SerializationUtils.toJsonString(resp));
            return;
        }
        // QACache.getByTaskId finds the entry only after qaPolling has saved the task id on it.
        QACache qaCache = QACache.getByTaskId(taskId);
        if (qaCache == null) {
            return;
        }
        // request id of the originating API call.
        resp.put("APIRequestId", qaCache.getReqId());
        String llmValue = SerializationUtils.toJsonString(resp);
        logger.info("putLLMData:{}", llmValue);
        qaCache.pushLLMData(llmValue);
    }

    /**
     * Reads response.data.taskId and returns its toString. It returns an empty string when either
     * level is null. A data value that is not a Map fails the cast with ClassCastException.
     */
    private static String getTaskId(Map<String, Object> response) {
        Object data = response.get("data");
        if(data != null) {
            Map<String, Object> dataMap = (Map<String, Object>)data;
            Object taskId = dataMap.get("taskId");
            if(taskId != null) {
                return taskId.toString();
            }
        }
        return "";
    }

    private int getSeq(Map<String, Object> response) {
        Object data = response.get("data");
        if(data != null) {
            Map<String, Object> dataMap = (Map<String, Object>)data;
            Object seqNo = dataMap.get("seqNo");
            if (seqNo != null) {
                return (Integer) seqNo;
            }
        }
        return -1;
    }

    private static boolean isEnd(Map<String, Object> response) {
        Object data = response.get("data");
        if(data != null) {
            Map<String, Object> dataMap = (Map<String, Object>)data;
            Object isEnd = dataMap.get("isEnd");
            if(isEnd != null) {
                return (Boolean) isEnd;
            }
        }
        return false;
    }
}
