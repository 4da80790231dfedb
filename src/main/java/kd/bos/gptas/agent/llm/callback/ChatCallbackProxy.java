/*
 * Bridges a push-style LLM callback to a pull-style line reader through a per-task QACache. The
 * callback side takes the task id from each HTTP response map and pushes the serialized response
 * into that task's cache. The reading side is bound to one task id at construction; it polls the
 * same cache, merges queued chunks into one message and hands back their text. The end-of-stream
 * chunk also attaches referenced files and releases the cache, and close releases it too, so a
 * reader used in try-with-resources frees the cache even when the stream stops early.
 */
package kd.bos.gptas.agent.llm.callback;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.message.read.LineReader;
import kd.bos.gptas.qa.QACache;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.LLMData;
import kd.bos.gptas.qa.model.QAModel;

import org.apache.commons.lang3.StringUtils;

/**
 * gpt回调适配流消费
 *
 */
public class ChatCallbackProxy implements ChatCallback, LineReader, AutoCloseable, Logable {
    /**
     * 取缓存中是否有LLM数据等待时间（ms）
     */
    private static final int STREAM_WAIT_TIME = 300;
    /**
     * Upper bound on how long one read waits while nothing has arrived, measured from the start of
     * that read; 90000 ms is about 300 sleeps of STREAM_WAIT_TIME.
     */
    private static final long TASK_MAX_TIME = 90000L;
    /**
     * Task whose QACache read and close work on; the callback side does not use it and takes the
     * id from each response instead.
     */
    private String taskId;


    public ChatCallbackProxy(){}

    public ChatCallbackProxy(String taskId){
        this.taskId = taskId;
    }

    /**
     * 回调接口 生产者
     * @param response http请求响应
     */
    @Override
    public void callBack(Map<String, Object> response) {
        // The producer path keeps no instance state, so any instance can receive callbacks for any
        // task.
        ProductHandler.handleLLMResponse(response);
    }

    /**
     * 取数接口 消费者
     * @return
     */
    @Override
    public String read() {
        // Blocks until chunks arrive, the task is stopped, an error chunk comes or the wait times
        // out.
        LLMAPIMsg llmapiMsg = ConsumeHandler.fetchLLMResponse(taskId);
        // A null message, a failed status and a non-blank error message all end the read with
        // null; only the non-null cases are logged.
        if(llmapiMsg == null || !llmapiMsg.isStatus() || StringUtils.isNotBlank(llmapiMsg.getErrMsg())){
            if(llmapiMsg != null)
            logger.info("read error, errcode: {}, errmsg: {}", llmapiMsg.getErrCode(),llmapiMsg.getErrMsg());
            return null;
        }
        // Only the text is returned; referenced files added to the message data at end of stream
        // are not passed on here.
        return llmapiMsg.getData().getLlmValue();
    }

    @Override
    public void close() {
        // Releases the task's cache if it can still be found; polling may already have released it
        // at end of stream, on an error chunk or on timeout.
        QACache qaCache = QACache.getByTaskId(taskId);
        if(qaCache != null)
            qaCache.release();
    }

    /**
     * 回调实现 往缓存放入llm数据、引用信息
     */
    static class ProductHandler{
        /**
         * 缓存llm返回内容和引用信息
         *
         * @param response http响应
         */
        static void handleLLMResponse(Map<String, Object> response) {
            // A response without data.taskId yields an empty string and is dropped here with an
            // error log.
            String taskId = getTaskId(response);

            if (StringUtils.isBlank(taskId)) {
                logger.error("agent error, can't get taskid for callback。{}", SerializationUtils.toJsonString(response));
                return;
            }

            QACache qaCache = QACache.getByTaskId(taskId);
            if (qaCache == null) {
                logger.error("agent error, can't find qacache for callback。{}", taskId);

                return;
            }
            // The whole response map is queued as JSON, and the consumer parses it back as an
            // LLMAPIMsg.
            String responseJson = SerializationUtils.toJsonString(response);
            qaCache.pushLLMData(responseJson);
        }
    }

    /**
     * 取数实现
     */
    static class ConsumeHandler {
        static LLMAPIMsg fetchLLMResponse(String taskId) {

            QACache qaCache = QACache.getByTaskId(taskId);

            if (qaCache == null) {
                logger.error("agent error, can't find qacache。{}", taskId);
                return null;
            }

            // The time budget starts anew on every read call, not once per task.
            long ts = System.currentTimeMillis();
            return polling(qaCache, ts);
        }
        static LLMAPIMsg polling(QACache qaCache, long startTime){
            qaCache.initReservedCharacters();
            LLMAPIMsg combine=null;
            while (true) {
                // A stopped task ends the read at once with null, even when chunks are still
                // queued or already merged.
                if (qaCache.isStop()) {
                    return null;
                }
                String llmData = qaCache.popLLMData();
                if(StringUtils.isBlank(llmData)){
                    // An empty queue after at least one merged chunk returns what has been
                    // gathered instead of waiting for more.
                    if(combine != null){
                        qaCache.saveRef();
                        return combine;
                    }
                    try {
                        Thread.sleep(STREAM_WAIT_TIME);
                    } catch (InterruptedException e) {
                        logger.warn(e.getMessage());
                    }
                    // Timeout is checked only after a sleep, which happens only while nothing has
                    // been merged yet; it releases the cache and returns null.
                    if(System.currentTimeMillis() - startTime > TASK_MAX_TIME){
                        qaCache.release();
                        logger.warn("LLM response polling timed out for task: {}. Max time of {} ms exceeded.", qaCache.getTaskId(), TASK_MAX_TIME);
                        return null;
                    }
                    continue;
                }
                LLMAPIMsg chunkMsg = JSON.parseObject(llmData, LLMAPIMsg.class);
                // A failed chunk is returned alone, dropping anything merged so far, and read
                // turns it into null.
                if(!chunkMsg.isStatus()){
                    qaCache.release();
                    return chunkMsg;
                }
                // Passes the chunk text through the cache's reserved-character handling, telling
                // it whether this is the last chunk.
                chunkMsg.getData().setLlmValue(qaCache.reservedLLMValue(chunkMsg.getData().getLlmValue(),chunkMsg.getData().isEnd()));
                // The first chunk becomes the result; later ones append their text and overwrite
                // the end flag, error fields and status.
                if(combine == null){
                    combine = chunkMsg;
                }
                else{
                    combine.getData().setEnd(chunkMsg.getData().isEnd());
                    combine.getData().concatLLMValue(chunkMsg.getData().getLlmValue());
                    combine.setErrCode(chunkMsg.getErrCode());
                    combine.setErrMsg(chunkMsg.getErrMsg());
                    combine.setStatus(chunkMsg.isStatus());
                }
                // Within the first 300 ms of this read a non-final chunk does not end the read;
                // the loop pops again, merging whatever is already queued, and stops once the
                // queue is empty. After 300 ms each popped chunk is returned at once.
                if(System.currentTimeMillis() - startTime < STREAM_WAIT_TIME && !ChatCallbackProxy.isEnd(chunkMsg)){
                    continue;
                }
                qaCache.saveRef();
                //llm返回最后一段则返回（即结束标）
                if(ChatCallbackProxy.isEnd(chunkMsg)){

                    // The end chunk turns the saved reference ids into referenced-file entries on
                    // the merged data; blank ids are skipped and every other id is parsed as a
                    // long.
                    String[] ref = qaCache.getRef();

                    if(ref != null && ref.length>0){
                        List<Object> list = new ArrayList<>(16);
                        for(String s : ref){
                            if(kd.bos.dataentity.utils.StringUtils.isNotBlank(s)) {
                                list.add(Long.parseLong(s));
                            }
                        }
                        combine.getData().getRefFileList().addAll(QAModel.parseRefFileList(list,true));
                    }

                    qaCache.release();
                }
                return combine;
            }
        }
    }

    /**
     * 取taskId
     * @param response
     * @return
     */
    private static String getTaskId(Map<String, Object> response) {
        // Assumes data is a map when present; the id comes from the camel-case taskId key.
        Object data = response.get("data");
        if (data != null) {
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Object taskId = dataMap.get("taskId");
            if (taskId != null) {
                return taskId.toString();
            }
        }
        return "";
    }

    /**
     * 是否是llm流式输出完成
     * @param response
     * @return
     */
    private static boolean isEnd(LLMAPIMsg response){
        // A message without data counts as not ended.
        LLMData data = response.getData();
        if(data != null) {
            return data.isEnd();
        }
        return false;
    }
}
