/*
 * Drives a sidebar chat panel drawn by a custom control. On new data, it gathers consent state,
 * common questions, user metadata, domain URL and account-session details into one map and pushes
 * that map to the control. It then answers named custom events sent back by the front end. Consent
 * is read from the page cache under a per-user key and falls back to a remote business-service
 * call. A question is answered only when consent is true. Answers come from a background task that
 * gets the root page view, this view and the control. Stop requests go to the chat helpers by
 * request id, and feedback goes to the QA helpers by bill id.
 */
package kd.bos.gptas.chat.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.chat.ChatAiUtils;
import kd.bos.gptas.chat.ChatStreamThread;
import kd.bos.gptas.chat.pojo.UserMetaData;
import kd.bos.gptas.km.assistant.AssistantCorpusUtils;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.gptas.qa.client.QAClient;
import kd.bos.gptas.qa.webapi.QAService;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SessionKeys;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 侧边栏聊天机器人插件
 */
public class ChatAiCustomPlugin extends AbstractFormPlugin {

    private final static Log logger = LogFactory.getLog(ChatAiCustomPlugin.class);
    /**
     * Prefix of the page-cache key for consent; the current user id is appended, so the page cache
     * keeps a separate "true"/"false" string for each user.
     */
    private static final String USER_AGREE_CACHE_KEY = "ChatAiCustomPlugin_userAgree";
    /**
     * Resource project name passed to every ResManager.loadKDString call for the localized sidebar
     * texts.
     */
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    private static final QAService qaHelperService = new QAService();
    /**
     * QA number sent both with feedback and when building the answer task.
     */
    public static final String COSMIC_QA = "cosmic_qa";

    private CustomControl customControl;

    @Override
    public void initialize() {
        super.initialize();
        // Every later data push goes through this control, so initialize must have run before any
        // event handler.
        customControl = this.getView().getControl("customcontrolap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> data = new HashMap<>(8);
        String openFrom = (String) this.getView().getFormShowParameter().getCustomParam("slideEnv");
        //判断是否为首页进来的，加载助理卡片
        if ("APP_HOME".equals(openFrom)) {
            List<Map<String, Object>> agentList = AssistantCorpusUtils.assistantForHomePage();
            data.put("agentList", agentList);
            data.put("appHome", true);
        }

        if ("NEW_DEVDESIGNER".equals(openFrom)) {
            Object showIcon = this.getView().getFormShowParameter().getCustomParam("showIcon");
            data.put("showIcon", showIcon);
        }
        // 侧边栏打开来源
        data.put("openFrom", openFrom);
        // 初始化侧边栏
        initChatSidebar(data);
        // 为前端回传数据
        customControl.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        switch (eventName) {
            case "getChatAnswer":
                getChatAnswer(e.getEventArgs());
                break;
            case "showAgreeForm":
                this.showAgreeForm();
                break;
            case "refreshQuestion":
                refreshQuestion();
                break;
            case "answerStop":
                answerStop(e.getEventArgs());
                break;
            case "fbSubmit":
                fbSubmit(e.getEventArgs());
                break;
            default:
                break;
        }
    }

    /**
     * Parses feedback JSON: "id" becomes the bill number, each string in "linkIds" is parsed to a
     * Long (for example ["12","34"] gives [12, 34]), and the optional "types" strings are copied
     * as feedback types. Any exception, such as a non-numeric id, is logged and not passed on, so
     * the front end gets no error.
     */
    private void fbSubmit(String eventArgs) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(eventArgs);
            String billNo = jsonObject.getString("id");
            JSONArray linkIds = (JSONArray) jsonObject.get("linkIds");
            List<Long> knlIds = new ArrayList<>(linkIds.size());
            List<String> fbTypes = new ArrayList<>(4);
            //处理types
            if (jsonObject.get("types") != null) {
                for (Object type : jsonObject.getJSONArray("types")) {
                    fbTypes.add((String) type);
                }
            }
            for (Object linkId : linkIds) {
                knlIds.add(Long.parseLong((String) linkId));
            }
            long assistantId = QAUtil.DEFAULT_ASSISTANT_ID;
            //助手放到FeedBack内
            if (!"-1".equals(jsonObject.getString("assistantId"))) {
                //判断是否为助手卡片
                assistantId = Long.parseLong(jsonObject.getString("assistantId"));
                qaHelperService.qaFeedback(billNo,
                        jsonObject.getString("question"),
                        jsonObject.getString("answer"),
                        jsonObject.getString("type"),
                        COSMIC_QA,
                        knlIds,
                        4,
                        "",
                        fbTypes,
                        jsonObject.getString("description"),
                        assistantId,
                        ""
                );
                // Returning here keeps the feedback from also being sent through the client path
                // below.
                return;
            }
            QAClient.create().qaFeedback(billNo,
                    jsonObject.getString("question"),
                    jsonObject.getString("answer"),
                    jsonObject.getString("type"),
                    COSMIC_QA,
                    knlIds,
                    4,
                    "",
                    fbTypes,
                    jsonObject.getString("description"),
                    assistantId);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 停止聊天，给一个正常结束
     *
     * @param eventArgs
     */
    private void answerStop(String eventArgs) {
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        String requestId = (String) jsonObject.get("requestId");
        // A missing or empty requestId is ignored; otherwise the same id given to beginChat in
        // getAsynAnswer is passed to stopChat.
        if (StringUtils.isNotEmpty(requestId)) {
            ChatAiUtils.stopChat(requestId);
        }
    }

    /**
     * 重新获取常用问题
     */
    private void refreshQuestion() {
        // Sends a map that holds only questionData.questions, with a freshly fetched
        // common-question list.
        Map<String, Object> returnData = new HashMap<>(2);
        Map<String, Object> data = new HashMap<>(2);
        List<String> qList = ChatAiUtils.getCommonQuestions();
        returnData.put("questions", qList);
        data.put("questionData", returnData);
        customControl.setData(data);
    }

    /**
     * 回调方法
     * 方法处理被调用的窗体的关闭回调事件。
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only the close of the consent dialog opened by showAgreeForm. It compares the
        // value cached when the dialog opened with a fresh remote read. The panel is refreshed and
        // the cache rewritten only when they differ: for example, cached false and remote true
        // switches the panel to the question card.
        if (closedCallBackEvent.getActionId().equals("showAgreement")) {
            // Boolean.parseBoolean gives false for a missing entry, so no cache value counts as
            // not agreed.
            boolean privacyCache = Boolean.parseBoolean(this.getPageCache().get(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId()));
            Map<String, Object> data = new HashMap<>();
            boolean userPrivacy = getAgreeFromRpc();
            // 与缓存不一样，设置新的值，并且更新数据
            if (privacyCache != userPrivacy) {
                setReturnDataToMap(userPrivacy, data);
                customControl.setData(data);
                this.getPageCache().put(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId(), String.valueOf(userPrivacy));
            }
        }
    }

    private static boolean getChatLicense() {
        LicenseCheckResult checkResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), 606L);
        return checkResult.getHasLicense();
    }

    /**
     * Writes userAgree plus one of two payloads. When consent is false, it writes privacyData with
     * localized title, description and button text. When consent is true, it writes questionData
     * with header texts and the current common questions. Callers push the map to the control
     * afterwards.
     */
    private void setReturnDataToMap(boolean agree, Map<String, Object> data) {
        data.put("userAgree", agree);
        if (!agree) {
            Map<String, String> returnText = new HashMap<>(4);
            returnText.put("title", ResManager.loadKDString("欢迎使用Cosmic助手", "ChatAiCustomPlugin_0", BOS_DEVPORTAL_GPTAS));
            returnText.put("description", ResManager.loadKDString("为了给您提供更好的服务，请先阅读并同意隐私政策", "ChatAiCustomPlugin_1", BOS_DEVPORTAL_GPTAS));
            returnText.put("btnText", ResManager.loadKDString("隐私政策详情", "ChatAiCustomPlugin_2", BOS_DEVPORTAL_GPTAS));
            data.put("privacyData", returnText);
        } else {
            Map<String, Object> returnData = new HashMap<>(4);
            Map<String, String> returnText = new HashMap<>(4);
            returnText.put("title", "Cosmic");
            returnText.put("description", ResManager.loadKDString("你的AI管理助手", "ChatAiCustomPlugin_3", BOS_DEVPORTAL_GPTAS));
            returnText.put("cardTitle", ResManager.loadKDString("智能问答助手", "ChatAiCustomPlugin_4", BOS_DEVPORTAL_GPTAS));
            List<String> qList = ChatAiUtils.getCommonQuestions();
            returnData.put("questions", qList);
            returnData.put("questionTitle", returnText);
            data.put("questionData", returnData);
        }
    }

    /**
     * 获取用户是否同意隐私协议，优先读取页面缓存
     *
     * @return
     */
    private boolean getUserPrivacy() {
        // Cache first: a missing or empty entry triggers a remote read, whose result is cached as
        // a string. Later calls on the same page skip the remote call until showAgreeForm or
        // closedCallBack rewrites the entry.
        String agreeStr = getUserPrivacyByCache();
        if (StringUtils.isNotEmpty(agreeStr)) {
            return Boolean.parseBoolean(agreeStr);
        } else {
            boolean agree = getAgreeFromRpc();
            this.getPageCache().put(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId(), String.valueOf(agree));
            return agree;
        }
    }

    /**
     * Calls isUserAgree on GaiPrivacyService in the ai/gai business service. Any failure,
     * including a null result failing the unboxing cast, is logged and returned as false, so an
     * error reads as not agreed.
     */
    private boolean getAgreeFromRpc() {
        boolean agree = false;
        try {
            agree = (boolean) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree");
        } catch (Exception e) {
            logger.error(e);
        }
        return agree;
    }

    private String getUserPrivacyByCache() {
        return this.getPageCache().get(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId());
    }

    /**
     * 初始化侧边栏
     */
    private void initChatSidebar(Map<String, Object> data) {
        // Consent decides which welcome payload goes into the map before user metadata and the
        // domain URL are added.
        boolean agree = getUserPrivacy();
        setReturnDataToMap(agree, data);
        // 获取用户元数据
        UserMetaData userMetaData = ChatAiUtils.getUserMetaData(RequestContext.get().getCurrUserId());
        data.put("domainUrl", UrlService.getDomainContextUrl());
        //是否为账套会话
        if (SessionKeys.isAccountSession(RequestContext.get().getTenantId())) {
            data.put("kdcdc", RequestContext.get().getAccountId());
            data.put("isAccountSession", SessionKeys.isAccountSession(RequestContext.get().getTenantId()));
        }
        // The front end reads the user metadata under the key userMata.
        data.put("userMata", userMetaData);
        customControl.setData(data);
    }

    /**
     * 显示用户隐私协议
     */
    private void showAgreeForm() {
        boolean userPrivacy = getUserPrivacy();
        // The cache is set to the consent value at the moment the dialog opens; closedCallBack
        // later compares a fresh read against it.
        this.getView().getPageCache().put(USER_AGREE_CACHE_KEY + RequestContext.get().getCurrUserId(), String.valueOf(userPrivacy));
        // 协议弹框
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_privacy_agreement");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", "userAgreement");
        // closedCallBack matches the action id "showAgreement" to recognise this dialog's close.
        fsp.setCloseCallBack(new CloseCallBack(this, "showAgreement"));
        this.getView().showForm(fsp);
    }

    /**
     * 获取AI答案
     *
     * @param eventArgs
     */
    private void getChatAnswer(String eventArgs) {
        // When consent is false, the question is dropped and the front end gets no reply.
        boolean agree = getUserPrivacy();
        if (!agree) {
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(eventArgs);
        getAsynAnswer(jsonObject.getString("msg"), jsonObject.getString("chatSessionId"), jsonObject.getString("requestId"), jsonObject.getString("assistant"));
    }

    /**
     * 异步方式获取回答
     *
     * @param msg
     * @param chatId
     */
    private void getAsynAnswer(String msg, String chatId, String requestId, String assistant) {
        // 从表单参数读取rootPageId，再从SessionManager获取根页面view交给子线程使用
        String rootPageId = this.getView().getFormShowParameter().getRootPageId();
        // The view is resolved from the current session on this request thread; the background
        // task receives only the resolved views.
        IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
        try {
            // beginChat gets the same request id that answerStop later passes to stopChat, and it
            // runs before the task is queued.
            ChatAiUtils.beginChat(requestId);
            ChatStreamThread chatStreamThread = new ChatStreamThread(rootView, this.getView(), customControl);
            chatStreamThread.
                    buildChatSessionId(chatId).
                    buildNumber(COSMIC_QA).
                    buildQuestion(msg).
                    buildRequestId(requestId).
                    buildClientType(4).
                    buildAssistant(assistant).
                    buildUid(String.valueOf(RequestContext.get().getCurrUserId()));
            // The task name is "chat-ai" followed by the request id, so request id abc gives
            // "chat-aiabc".
            ThreadPools.executeOnce("chat-ai" + requestId, chatStreamThread);
        } catch (Exception e) {
            // A failure while building or queuing the task is rethrown unchecked to the event
            // caller, whereas fbSubmit only logs its errors.
            throw new RuntimeException(e);
        }
    }
}
