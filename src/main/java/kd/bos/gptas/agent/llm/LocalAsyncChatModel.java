/*
 * Reproduces the asynchronous streaming flow on top of a synchronous OpenAPI call. generate posts
 * the request, receives the whole answer at once, then replays it one character at a time to
 * ChatCallback on a pool thread, while the caller reads chunks through a ChatCallbackProxy keyed
 * by a locally generated task id. QACache links the response's request id to that task id. Request
 * building and the builder are inherited from LocalChatModel, with this class as the target.
 */
package kd.bos.gptas.agent.llm;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.gptas.agent.llm.callback.ChatCallback;
import kd.bos.gptas.agent.llm.callback.ChatCallbackProxy;
import kd.bos.gptas.agent.llm.model.AiResponse;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.IterMessageStream;
import kd.bos.gptas.autoact.monitor.Cost;
import kd.bos.gptas.autoact.output.Response;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.qa.QACache;
import kd.bos.service.ServiceFactory;
import kd.bos.threads.ThreadPools;

public class LocalAsyncChatModel extends LocalChatModel {

    /**
     * Keeps its own static client because the one in LocalChatModel is private.
     */
    private static OpenApiClient openApiClient = OpenApiClient.builder().build();

    public static LocalChatModel.ChatBuilder builder() {
        return new LocalChatModel.ChatBuilder<>(LocalAsyncChatModel.class);
    }

    @Override
    public String name() {
        return "local-async";
    }

    @Override
    public Response<AIMessage> generate(List<ChatMessage> messages) {
        // Try-with-resources closes the timing trace; any exception inside, including cache or
        // callback setup, is rethrown through ChatException.asChatException.
        try (Cost ignored = Cost.trace(this.getClass().getSimpleName() + ".generate")) {
            JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", toRequestJsonString(messages));
            AiResponse aiResponse = AiResponse.convert(jsonObject);
            // The task id is a random UUID with its hyphens removed, 32 hex characters.
            String taskId = UUID.randomUUID().toString().replaceAll("-", "");
            QACache qaCache = new QACache(aiResponse.getRequestId()).save();
            qaCache.setTaskId(taskId).save();
            // The replay is scheduled before the proxy for the same task id is built and may start
            // delivering at once.
            callback(taskId, aiResponse.getData().getLlmValue());
            Function<String, String> resultConsumer = msg -> msg;
            ChatCallbackProxy lineReader = new ChatCallbackProxy(taskId);
            return new Response<>(new AIMessage(new IterMessageStream(lineReader, lineReader, resultConsumer)));
        } catch (Exception e) {
            throw ChatException.asChatException(e);
        }
    }

    private void callback(String taskId, String llmValue) {
        // The text is copied into an array captured by the task; a null llmValue throws here,
        // before any thread starts, and the catch in generate converts it.
        final char[] llmchars = llmValue.toCharArray();
        //在线程池中异步逐字回调
        ThreadPools.executeOnce("agent_local_thread", () -> {
            for (int i = 0; i < llmchars.length; i++) {
                char llmchar = llmchars[i];
                Map<String, Object> response = new HashMap<>();
                response.put("errMsg", "");
                response.put("status", true);
                Map<String, Object> data = new HashMap<>();
                data.put("taskId", taskId);
                // Only the last character is marked as the end, e.g. "abc" sends false, false,
                // true; an empty answer sends nothing, so no end marker is ever delivered.
                data.put("isEnd", i >= llmchars.length - 1);
                data.put("llmValue", String.valueOf(llmchar));
                response.put("data", data);
                // The callback service is looked up again for every character.
                ChatCallback agentCallback = ServiceFactory.getService(ChatCallback.class);
                agentCallback.callBack(response);
            }
        });
    }

}
