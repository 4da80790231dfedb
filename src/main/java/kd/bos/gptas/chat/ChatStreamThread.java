/*
 * Runs on a worker thread to stream one chat answer back to a form. The caller sets the view,
 * control and request fields through the constructor, setters or build methods before running it.
 * run sends the work down one of two paths: repeated QA polling, or a developer-assistant service
 * call that may return a stream. After each step the data goes into the custom control and is
 * pushed to the root page. Both paths check the ChatAiUtils flag for the request so the user can
 * stop the answer, and both clear that flag when they finish.
 */
package kd.bos.gptas.chat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.gpt.api.DevAssistantService;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.chat.pojo.ChatMessage;
import kd.bos.gptas.chat.pojo.ChatType;
import kd.bos.gptas.qa.client.QAClient;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.LLMData;
import kd.bos.gptas.qa.model.RefFile;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ChatStreamThread implements Runnable {
    private static final Log logger = LogFactory.getLog(ChatStreamThread.class);
    /**
     * The service is looked up once for each instance, when the instance is constructed.
     */
    private final DevAssistantService devAssistantService = ServiceFactory.getService(DevAssistantService.class);

    private IFormView rootView;
    private IFormView view;
    private CustomControl control;

    private String question;
    private String number;
    private String requestId;
    private String userType;
    private int clientType;
    private String chatSessionId;
    private String uid;

    /**
     * A blank value or "-1" selects QA polling; any other value is passed to the
     * developer-assistant service as the assistant to run.
     */
    private String assistant;

    public ChatStreamThread() {
        super();
    }

    public ChatStreamThread(IFormView rootView, IFormView view, CustomControl control) {
        super();
        this.rootView = rootView;
        this.view = view;
        this.control = control;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public IFormView getRootView() {
        return rootView;
    }

    public void setRootView(IFormView rootView) {
        this.rootView = rootView;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public CustomControl getControl() {
        return control;
    }

    public void setControl(CustomControl control) {
        this.control = control;
    }

    @Override
    public void run() {
        // The same map is reused for every push; "time" is set once when the run starts, and later
        // keys overwrite earlier ones.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("time", System.currentTimeMillis());

        if (StringUtils.isBlank(this.assistant) || "-1".equals(assistant)) {
            chatAnswer(dataMap);
        } else {
            devAssistantAnswer(dataMap);
        }
    }

    /**
     * Each pass checks the stop flag, polls once for the current answer state and pushes it, until
     * the result reports the end or an error or stop ends the loop.
     */
    private void chatAnswer(Map<String, Object> dataMap) {
        boolean end = false;
        String errorMsg = null;
        do {
            try {
                if (!ChatAiUtils.isChatting(requestId)) {
                    dataMap.put("stop", true);
                    control.setData(dataMap);
                    sendFormActionByWS(rootView, view);
                    break;
                }

                LLMAPIMsg result = QAClient.create().qaPolling(question, number, requestId, clientType, userType, chatSessionId, 0,uid);
                // When the status is false, the loop exits with end still false, and that value
                // goes out with the error message.
                if (!result.isStatus()) {
                    logger.info("chat_error===>" + result);
                    errorMsg = result.getErrMsg();
                    break;
                }

                LLMData value = result.getData();
                List<ChatMessage> messages = getChatMessages(value);

                // The loop continues only while the polled data reports that the answer is not yet
                // finished.
                end = value.isEnd();
                dataMap.put("messages", messages);
                dataMap.put("end", end);
                control.setData(dataMap);
                sendFormActionByWS(rootView, view);

            } catch (Exception e) {
                logger.error(e);
                // An exception without a message (e.g. a null pointer) is reported by its class name.
                errorMsg = StringUtils.defaultString(e.getMessage(), e.toString());
                end = true;
            }
        } while (!end);

        try {
            // After a stop or a normal end errorMsg is null, so no further push is made; only
            // failures send an error message.
            if (errorMsg != null) {
                List<ChatMessage> messages = new ArrayList<>(2);
                ChatMessage chatMessage = new ChatMessage(ChatType.error, errorMsg);
                messages.add(chatMessage);
                dataMap.put("messages", messages);
                dataMap.put("end", end);

                control.setData(dataMap);
                sendFormActionByWS(rootView, view);
            }
        } finally {
            // Clears the flag on every path, a failed push too, so a later isChatting for this
            // request returns false.
            ChatAiUtils.stopChat(requestId);
        }
    }

    /**
     * The markdown message id is the same for every push of one request; one link message is
     * appended per referenced file, and an empty or null list adds none.
     */
    private List<ChatMessage> getChatMessages(LLMData value) {
        List<ChatMessage> messages = new ArrayList<>(4);
        ChatMessage chatMessage = new ChatMessage(requestId + "_robot", ChatType.markdown, value.getLlmValue());
        messages.add(chatMessage);

        List<RefFile> refFileList = value.getRefFileList();
        if (refFileList != null && !refFileList.isEmpty()) {
            for (RefFile refFile : refFileList) {
                ChatMessage message = new ChatMessage(ChatType.link, refFile.getName());
                message.setUrl(refFile.getUrl());
                message.setLinkId(refFile.getId());
                messages.add(message);
            }
        }
        return messages;
    }

    private void devAssistantAnswer(Map<String, Object> dataMap) {
        try {
            Object result = devAssistantService.process(this.assistant, this.question);
            // A MessageStream is sent piece by piece; each piece is pushed as its own markdown
            // message with end false.
            if (result instanceof MessageStream) {
                MessageStream messageStream = (MessageStream) result;
                while (messageStream.hasNext()) {
                    if (!ChatAiUtils.isChatting(requestId)) {
                        dataMap.put("stop", true);
                        control.setData(dataMap);
                        sendFormActionByWS(rootView, view);
                        break;
                    }
                    LLMData llmData = new LLMData();
                    llmData.setLlmValue((String) messageStream.next());
                    List<ChatMessage> chatMessages = getChatMessages(llmData);
                    dataMap.put("messages", chatMessages);
                    dataMap.put("end", false);
                    control.setData(dataMap);
                    sendFormActionByWS(rootView, view);
                }
                // After the stream is drained or stopped, a final empty markdown message with end
                // true is queued; on a stop, the map still also holds stop=true.
                LLMData llmData = new LLMData();
                llmData.setLlmValue("");
                dataMap.put("messages", getChatMessages(llmData));
                dataMap.put("end", true);
            } else {
                // A null result throws a NullPointerException here, which the catch below turns
                // into an error message.
                String llmValue = result.toString();
                LLMData llmData = new LLMData();
                llmData.setLlmValue(llmValue);
                List<ChatMessage> chatMessages = getChatMessages(llmData);
                dataMap.put("messages", chatMessages);
                dataMap.put("end", true);
            }
        } catch (Exception e) {
            List<ChatMessage> messages = new ArrayList<>(2);
            ChatMessage chatMessage = new ChatMessage(ChatType.error, e.getMessage());
            messages.add(chatMessage);
            dataMap.put("messages", messages);
            dataMap.put("end", true);
            logger.error(e);
        }
        // Exactly one final push is made on every path, and the finally block clears the request
        // flag even if that push fails.
        try {
            control.setData(dataMap);
            sendFormActionByWS(rootView, view);
        } finally {
            ChatAiUtils.stopChat(requestId);
        }
    }

    /**
     * sendFormAction queues the form's pending actions on the root view; those results are
     * serialized to JSON and pushed to the root page, so the client receives the data set on the
     * control.
     */
    private static void sendFormActionByWS(IFormView rootView, IFormView formView) {
        rootView.sendFormAction(formView);
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootView.getPageId(), JSON.toJSONString(rootView.getActionResult()));
        PushServiceHelper.push(message);
    }

    /**
     * The build methods set one field each and return this, so the setup can be chained before the
     * runnable is handed to a thread.
     */
    public ChatStreamThread buildQuestion(String question) {
        this.question = question;
        return this;
    }

    public ChatStreamThread buildNumber(String number) {
        this.number = number;
        return this;
    }

    public ChatStreamThread buildRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public ChatStreamThread buildUserType(String userType) {
        this.userType = userType;
        return this;
    }

    public ChatStreamThread buildClientType(int clientType) {
        this.clientType = clientType;
        return this;
    }

    public ChatStreamThread buildChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
        return this;
    }

    public ChatStreamThread buildAssistant(String assistant) {
        this.assistant = assistant;
        return this;
    }

    /**
     * This method returns void, unlike the other build methods, so it has to be the last call in a
     * chain.
     */
    public void buildUid(String uid) {
        this.uid = uid;
    }
}
