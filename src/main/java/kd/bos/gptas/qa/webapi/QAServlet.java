/*
 * Answers a question over a custom open-API endpoint by streaming model output back as
 * newline-delimited JSON records. doAction parses the body into ReqQAModel, saves a QACache entry
 * keyed by the request id, builds a prompt and starts an asynchronous model task whose id is
 * stored on that entry. It then polls the cache for chunks until one carries an end flag or the
 * time limit passes. Failures become an error record built by buildErr and written to the same
 * response, and the finally block releases the cache entry and closes the stream.
 */
package kd.bos.gptas.qa.webapi;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.qa.QACache;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.gptas.utils.QaUserTrackUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;

import org.apache.commons.io.IOUtils;

public class QAServlet implements ICustomApiServlet {

    private static final Log logger = LogFactory.getLog(QAServlet.class);

    /**
     * Limit in milliseconds for the polling loop, counted from when streaming starts, not from
     * request arrival; because it is checked only after a pop or a sleep, the real wait can run
     * over by up to one STREAM_WAIT_TIME.
     */
    private static final long TASK_MAX_TIME = 60_000L;

    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp) {
        QaUserTrackUtil.recordUserAction(QAServlet.class.getSimpleName(), 0, "", "");
        OutputStream out = null;
        // Kept as an empty model rather than null so the error paths can still call getRequestId
        // and getQuestion when parsing fails or the body is empty.
        ReqQAModel reqQAModel = new ReqQAModel();
        QACache qaCache = null;
        try (InputStream in = req.getInputStream()) {
            // 1.获取请求的参数
            req.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // If parsing yields null, the empty model from above is kept, so its getters still
            // work.
            reqQAModel = Optional.ofNullable(JSON.<ReqQAModel>parseObject(IOUtils.toByteArray(in), ReqQAModel.class)).orElse(reqQAModel);
            // 2.生成prompt模板
            qaCache = new QACache(reqQAModel.getRequestId()).save();
            String prompt = QAUtil.buildPrompt(reqQAModel.getQuestion(), reqQAModel.getNumber(), reqQAModel.getChatSessionId());
            // 3.异步调用模型
            String taskId = QAUtil.invokePromptServiceAsync("gptas-default", prompt);
            qaCache.setTaskId(taskId).save();
            // 4.返回数据
            resp.addHeader("Content-Type", "text/event-stream");
            out = resp.getOutputStream();
            // 一分钟后超时，超时后结束任务
            long ts = System.currentTimeMillis();
            // 是否尚未发送任何数据
            boolean dataNoSend = true;
            while (true) {
                String llmData = qaCache.popLLMData();
                // A blank chunk means nothing new yet, so the loop sleeps; a non-blank chunk is
                // written without sleeping, so queued chunks drain one after another.
                if (!StringUtils.isBlank(llmData)) {
                    Map<String, Object> mapData = SerializationUtils.fromJsonString(llmData, Map.class);
                    writeData(mapData, out);
                    dataNoSend = false;
                    if (isEnd(mapData)) {
                        break;
                    }
                } else {
                    Thread.sleep(QAService.STREAM_WAIT_TIME);
                }
                // 判断是否超时
                if (System.currentTimeMillis() - ts > TASK_MAX_TIME) {
                    break;
                }
            }
            // If nothing was written before the loop ended, the client gets one error record with
            // code 102 instead of an empty stream.
            if (dataNoSend) {
                Map<String, Object> resultMap = buildErr(reqQAModel.getRequestId(), new ErrorCode("102", "call error"));
                writeData(resultMap, out);
            }
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        } catch (Exception e) {
            // Reached for non-IO failures, including an interrupted sleep; a KDBizException keeps
            // its own ErrorCode when it has one, and every other case becomes code 101 with the
            // exception message.
            Map<String, Object> resultMap;
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                if (Objects.nonNull(errorCode)) {
                    resultMap = buildErr(reqQAModel.getRequestId(), errorCode);
                } else {
                    resultMap = buildErr(reqQAModel.getRequestId(), new ErrorCode("101", e.getMessage()));
                }
            } else {
                resultMap = buildErr(reqQAModel.getRequestId(), new ErrorCode("101", e.getMessage()));
            }
            try {
                out = resp.getOutputStream();
                writeData(resultMap, out);
            } catch (IOException ex) {
                throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage());
            }
            // Logged after the error record is written; requestId and question may be null when
            // the body was empty or unparsed.
            logger.error(String.format("【GPT提示-openAPI服务】同步调用-异常，requestId:%s,question：%s,errMsg：%s",
                    reqQAModel.getRequestId(), reqQAModel.getQuestion(), JSON.toJSONString(resultMap)), e);
        } finally {
            // The cache entry is released on every path once it was saved.
            if (qaCache != null) {
                qaCache.release();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 判断模型输出是否已完毕。
     */
    private static boolean isEnd(Map<String, Object> response) {
        // 检查'data'键的值是否存在
        Object data = response.get("data");
        // Returns true only when "data" holds a map whose "isEnd" is true; a missing key gives
        // false, so the loop keeps polling. A value of another type throws ClassCastException.
        if (data != null) {
            // 将'data'的值视为Map，获取'isEnd'键的值
            Map<String, Object> dataMap = (Map<String, Object>) data;
            Object isEnd = dataMap.get("isEnd");
            if (isEnd != null) {
                // 'isEnd'的值按布尔类型返回
                return (Boolean) isEnd;
            }
        }
        // 没有找到'isEnd'时返回false
        return false;
    }

    private void writeData(Map<String, Object> resultMap, OutputStream out) {
        String data = JSON.toJSONString(resultMap);
        try {
            // Flushed after every record so the client receives each chunk as soon as it is
            // written.
            out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            logger.info("write data {}", JSON.toJSONString(resultMap));
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * 构造错误返回值
     * @param requestId requestId
     * @param errorCode errorCode
     */
    private static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
        // 返回值
        Map<String, Object> resp = new HashMap<>(4);
        // The record always has requestId, errCode, errMsg and status false; requestId is null
        // when the request could not be parsed.
        resp.put("requestId", requestId);
        resp.put("errCode", errorCode.getCode());
        resp.put("errMsg", errorCode.getMessage());
        resp.put("status", false);
        return resp;
    }

}
