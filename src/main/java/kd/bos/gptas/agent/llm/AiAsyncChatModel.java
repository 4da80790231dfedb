/*
 * Sends a prompt to the remote AI prompt service asynchronously and returns a message whose text
 * arrives later through a callback. generate calls "asyncCall" with routing data that points the
 * service back at ChatCallback.callBack, reads the task id from the reply, stores it in a QACache
 * entry under a freshly generated request id, and wraps a ChatCallbackProxy for that task id in an
 * IterMessageStream. promptId is set by the constructor; service ids and message joining come from
 * AiChatModel.
 */
package kd.bos.gptas.agent.llm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.gptas.agent.llm.callback.ChatCallback;
import kd.bos.gptas.agent.llm.callback.ChatCallbackProxy;
import kd.bos.gptas.agent.llm.model.AiServiceResponse;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.IterMessageStream;
import kd.bos.gptas.autoact.output.Response;
import kd.bos.gptas.qa.QACache;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AiAsyncChatModel extends AiChatModel {

    private static Log logger = LogFactory.getLog(AiAsyncChatModel.class);
    private static final String AI_PARAM_METHODNAME = "asyncCall";

    public AiAsyncChatModel(long promptId) {
        this.promptId = promptId;
    }

    @Override
    public String name() {
        return "ai-async";
    }

    @Override
    public Response<AIMessage> generate(List<ChatMessage> messages) {
        // Arguments in order: callback routing map, a true flag, the prompt id, the messages
        // joined into one string, and an empty map.
        Map<String, Object> invokeResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(AI_PARAM_CLOUDID, AI_PARAM_APPID, AI_PARAM_SERVICENAME, AI_PARAM_METHODNAME, new Object[] {
                buildCallBackInfo(), true, promptId, toRequestString(messages), new HashMap<>(1) });
        logger.info(String.format("GaiPromptService 返回结果：%s", invokeResult == null ? "" : SerializationUtils.toJsonString(invokeResult)));
        // A null reply is first logged as an empty string and then makes requireNonNull throw
        // NullPointerException.
        AiServiceResponse aiServiceResponse = AiServiceResponse.convert(Objects.requireNonNull(invokeResult));
        String requestId = ID.genStringId();
        // The cache entry is saved once under the new request id and saved again after the task id
        // is attached.
        QACache qaCache = new QACache(requestId).save();
        qaCache.setTaskId(aiServiceResponse.getTaskId()).save();
        // Identity mapping: each streamed chunk is passed through unchanged.
        Function<String, String> resultConsumer = msg -> msg;
        // The same proxy is given as both arguments of IterMessageStream.
        ChatCallbackProxy lineReader = new ChatCallbackProxy(aiServiceResponse.getTaskId());
        return new Response<>(new AIMessage(new IterMessageStream(lineReader, lineReader, resultConsumer)));
    }

    /**
     * Names the "bos" cloud and app, the ChatCallback service and its "callBack" method as the
     * target the AI service calls back into.
     */
    private Map<String, String> buildCallBackInfo() {
        Map<String, String> callBackInfo = new HashMap<>();
        callBackInfo.put("cloudId", "bos");
        callBackInfo.put("appId", "bos");
        callBackInfo.put("serviceName", ChatCallback.class.getSimpleName());
        callBackInfo.put("methodName", "callBack");
        return callBackInfo;
    }

}
