/*
 * Exposes the knowledge-QA web API: a blocking question/answer call, a polling call that streams
 * an asynchronous model answer in batches, feedback saving, and a vector search over one corpus.
 * Both QA paths read the chat session history from QASessionCache. For a follow-up question they
 * first ask the model to rewrite the question from that history, then build the final prompt.
 * qaPolling keeps its state in a QACache keyed by requestId. The first call starts the async task
 * and stores its taskId; QACallBackServiceImpl uses that taskId to push callback data onto the
 * entry, and later calls drain it.
 */
package kd.bos.gptas.qa.webapi;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.gptas.qa.QACache;
import kd.bos.gptas.qa.QASessionCache;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.LLMData;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.gptas.qa.model.UserHistoryMessage;
import kd.bos.gptas.utils.QaUserTrackUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;

/**
 * 知识问答
 */
@ApiController(value = "gptasqa", desc = "知识问答")
public class QAService {
    private final static Log logger = LogFactory.getLog(QAService.class);
    private static final Pattern pattern = Pattern.compile("#+(\\d+?)#+");
    private static final Pattern patternFile = Pattern.compile("_(\\d+?).txt");

    /**
     * Upper bound, 90 000 ms, on how long one qaPolling call keeps looping before giving up.
     */
    private final static long TASK_MAX_TIME = 90 * 1000L;

    /**
     * 流式返回数据等待时间（毫秒）
     */
    public static final int STREAM_WAIT_TIME = 300;

    /**
     * Synchronous path that returns the whole answer in one response. Reference files are parsed
     * out of the raw answer and stripped from the returned text, while the session history keeps
     * the raw answer. Any exception becomes failure code 001 carrying its message.
     */
    @ApiPostMapping("qa")
    public CustomApiResult<QAModel> qa(
            @ApiParam(value = "问题", example = "如何新建单据?", required = true) String question,
            @ApiParam(value = "提示语编码", example = "", required = true) String number,
            @ApiParam(value = "客户端类型", example = "Web端：1, Idea：2, vsCode:3, 侧边栏: 4, 其他：99 ") Integer clientType,
            @ApiParam(value = "用户类型", example = "星辰客户: 1, 星辰集团: 2, 交付伙伴: 3, 星辰伙伴: 4, ISV伙伴: 5, 其他伙伴: 6, 院校人员: 7, 企业人员: 8, 其他人员: 9") String userType,
            @ApiParam(value = "对话Id", example = "") String chatSessionId,
            @ApiParam("用户id") String uid){
        try {
            logger.info("begin qa question:" + question + " prompt:" + number);
            QaUserTrackUtil.recordUserAction("qa", clientType, uid, userType);
            QAModel result = new QAModel();
            QASessionCache qaSessionCache = new QASessionCache(chatSessionId);
            List<UserHistoryMessage> userHistoryMessageList = qaSessionCache.getHistoryMessage();

            String prompt;
            // For a follow-up, the rewritten question replaces the user's text in the prompt, in
            // the result and in the history. The rewrite call passes an empty session id.
            if (UserHistoryMessage.isNextQuestion(userHistoryMessageList)) {
                String summaryPrompt = QAUtil.buildSummaryPrompt(question, userHistoryMessageList);
                question = QAUtil.invokePromptService("gptas-default", summaryPrompt,"");
                prompt = QAUtil.buildNextPrompt(question, number, chatSessionId);
            } else {
                prompt = QAUtil.buildPrompt(question, number, chatSessionId);
            }
            String answer = QAUtil.invokePromptService("gptas-default",prompt, chatSessionId);
            result.setRefFileList(QAModel.parseRefFileList(answer,true));
            result.setQuestion(question);
            result.setAnswer(QAModel.removeRefFile(answer));
            qaSessionCache.putHistoryMessage(question, prompt, answer);
            return CustomApiResult.success(result);
        } catch (Exception ex) {
            logger.error(ex);
            return CustomApiResult.fail("001", ex.getMessage());
        }
    }
    /**
     * Each call returns at most one batch of streamed text. When the cache entry for requestId
     * already carries a taskId, the start-up block is skipped and the call only drains queued
     * data. Unlike qa, the reference list arrives through the cache's ref state and is attached
     * only to the end batch.
     */
    @ApiPostMapping("qaPolling")
    public CustomApiResult<LLMAPIMsg> qaPolling(
            @ApiParam(value = "问题", example = "如何新建单据?", required = false) String question,
            @ApiParam(value = "知识库编码", example = "", required = false) String number,
            @ApiParam(value = "请求Id", example = "", required = false) String requestId,
            @ApiParam(value = "客户端类型", example = "Web端：1, Idea：2, vsCode:3, 侧边栏: 4, 其他：99") Integer clientType,
            @ApiParam(value = "用户类型", example = "星辰客户: 1, 星辰集团: 2, 交付伙伴: 3, 星辰伙伴: 4, ISV伙伴: 5, 其他伙伴: 6, 院校人员: 7, 企业人员: 8, 其他人员: 9") String userType,
            @ApiParam(value = "对话Id", example = "") String chatSessionId,
            @ApiParam(value = "提示词模版类型 默认: QA问答", example = "1:生成代码 2:生成注释 3:代码优化 4:代码解释") Integer promptTemplateType,
            @ApiParam("用户id") String uid) {
        // The entry is saved before validation, so each early failure below releases it again.
        QACache qaCache = new QACache(requestId).save();
        QASessionCache qaSessionCache = new QASessionCache(chatSessionId);
        // Only the call that starts the task validates number and question, which is why both
        // parameters are optional.
        if (qaCache.getTaskId() == null) {
            if (StringUtils.isBlank(number)) {
                qaCache.release();
                return CustomApiResult.fail("102", "number can't be empty.");
            }
            if (StringUtils.isBlank(question)) {
                qaCache.release();
                return CustomApiResult.fail("103", "question can't be empty.");
            }
            QaUserTrackUtil.recordUserAction("qaPolling", clientType, uid, userType);
            logger.info("start invoke PromptServiceAsync requestId :" + requestId);
            List<UserHistoryMessage> userHistoryMessageList = qaSessionCache.getHistoryMessage();
            String prompt;
            if (UserHistoryMessage.isNextQuestion(userHistoryMessageList)) {
                String summaryPrompt = QAUtil.buildSummaryPrompt(question, userHistoryMessageList);
                question = QAUtil.invokePromptService("gptas-default",summaryPrompt, "");
                prompt = QAUtil.buildNextPrompt(question, number, chatSessionId);
            } else {
                // Only this branch uses promptTemplateType; a follow-up question always goes
                // through buildNextPrompt without it.
                prompt = QAUtil.buildPrompt(question, number, chatSessionId, promptTemplateType);
            }
            // The question and prompt are recorded before the async call; the answer text is added
            // later, batch by batch, through getPollingReturn.
            qaSessionCache.putHistoryMessageInput(question, prompt);
            String taskId = QAUtil.invokePromptServiceAsync("gptas-default",prompt, chatSessionId);
            // Saving the taskId is what lets the callback's QACache.getByTaskId find this entry.
            qaCache.setTaskId(taskId).save();
        }
        // ts serves both as the start of the 300 ms batch window and of the 90 s timeout.
        long ts = System.currentTimeMillis();
        LLMAPIMsg combine = null;
        // Sets up the carry-over that reservedLLMValue uses below. That method takes each chunk's
        // text and end flag and returns the text to emit.
        qaCache.initReservedCharacters();
        do {
            // A stop flag on the entry ends the call with code 102.
            if (qaCache.isStop()) {
                return CustomApiResult.fail("102", "stop data");
            }
            String llmData = qaCache.popLLMData();
            if (StringUtils.isNotBlank(llmData)) {
                logger.info("get data {}", llmData);
                LLMAPIMsg llmMsg = JSON.parseObject(llmData, LLMAPIMsg.class);
                // A chunk whose status is false aborts the task. The entry is released and the
                // chunk's error message is returned as code 101.
                if (!llmMsg.isStatus()) {
                    qaCache.release();
                    //send error return;
                    return CustomApiResult.fail("101", llmMsg.getErrMsg());
                }
                // Kept only so the log line can show the carry-over before and after this chunk.
                String preReserved = qaCache.getReservedCharacters();
                //中间断句处理
                llmMsg.getData().setLlmValue(qaCache.reservedLLMValue(llmMsg.getData().getLlmValue(), llmMsg.getData().isEnd()));
                logger.info("get data {} reseved:{} refList:{},prev:{} ",
                        llmMsg.getData().getLlmValue(), qaCache.getReservedCharacters(), qaCache.getRef(), preReserved);
                // The first chunk becomes the batch. Later chunks append their text and overwrite
                // the end flag, error code, message and status, so the batch reports the last
                // chunk's state.
                if (combine == null) {
                    combine = llmMsg;
                } else {
                    combine.getData().setEnd(llmMsg.getData().isEnd());
                    combine.getData().concatLLMValue(llmMsg.getData().getLlmValue());
                    combine.setErrCode(llmMsg.getErrCode());
                    combine.setErrMsg(llmMsg.getErrMsg());
                    combine.setStatus(llmMsg.isStatus());
                }
                // Example: with two chunks queued, if the second is read 350 ms after ts, 350 >=
                // 300, so both are returned together. An end chunk returns at once, however little
                // time has passed.
                if ((System.currentTimeMillis() - ts >= STREAM_WAIT_TIME) || isEnd(llmMsg)) {
                    qaCache.saveRef();
                    if (isEnd(llmMsg)) {
                        // References come back as strings of numeric ids. Blank ones are skipped
                        // and the rest are parsed to Long, so a non-numeric entry throws
                        // NumberFormatException out of the call.
                        String[] ref = qaCache.getRef();
                        if (ref != null && ref.length > 0) {
                            List<Object> list = new ArrayList<>(16);
                            for (String s : ref) {
                                if (StringUtils.isNotBlank(s)) {
                                    list.add(Long.parseLong(s));
                                }
                            }
                            combine.getData().getRefFileList().addAll(QAModel.parseRefFileList(list,true));
                        }
                        logger.info(" put Last RefFile to cache {}", combine.getData().getRefFileList().size());
                        // Only the end batch stores the final reference list on the session.
                        qaSessionCache.putLastRefFile(combine.getData().getRefFileList());
                        // This moves the whole answer into the history; getPollingReturn's call
                        // then finds no pending answer and only logs that.
                        qaSessionCache.putHistoryMessageAssistant(combine.getData().getLlmValue(), combine.getData().isEnd());
                        // The entry is released only here, on a failed chunk, and on timeout.
                        // Intermediate batches leave it in place so a later call can resume.
                        qaCache.release();
                    }
                    return getPollingReturn(combine, qaSessionCache);
                }
            } else {
                // When the queue runs empty with a partial batch in hand, it is returned
                // immediately rather than waiting for the window to close.
                if (combine != null) {
                    qaCache.saveRef();
                    return getPollingReturn(combine, qaSessionCache);
                }
                try {
                    // Sleeps 300 ms between empty polls. An interruption is swallowed and the loop
                    // simply continues.
                    Thread.sleep(STREAM_WAIT_TIME);
                } catch (InterruptedException ignored) {
                }
            }
            //always return within TASK_MAX_TIME
        } while (System.currentTimeMillis() - ts <= TASK_MAX_TIME);
        // The loop can only get here without having read any chunk, because any chunk leads to a
        // return inside it.
        qaCache.release();
        return CustomApiResult.fail("101", "no data");
    }

    /**
     * Every returned batch is added to the assistant side of the session history with its end flag
     * before it goes back to the caller.
     */
    private CustomApiResult<LLMAPIMsg> getPollingReturn(LLMAPIMsg msg, QASessionCache qaSessionCache) {
        qaSessionCache.putHistoryMessageAssistant(msg.getData().getLlmValue(), msg.getData().isEnd());
        return CustomApiResult.success(msg);
    }

    @ApiPostMapping("qaFeedback")
    public CustomApiResult<String> qaFeedback(
            @ApiParam("反馈编号") String billNo,
            @ApiParam("问题") String question,
            @ApiParam("答案") String answer,
            @ApiParam(value = "点踩类型 点：B, 踩：C", example = " 点：B, 踩：C") String type,
            @ApiParam("助手编码") String grouptype,
            @ApiParam("关联文件ID") List<Long> knlIds,
            @ApiParam(value = "客户端类型", example = "Web端：1,Idea：2, vsCode:3, 侧边栏: 4, 其他：99 ") Integer clientType,
            @ApiParam(value = "用户类型", example = "星辰客户: 1, 星辰集团: 2, 交付伙伴: 3, 星辰伙伴: 4, ISV伙伴: 5, 其他伙伴: 6, 院校人员: 7, 企业人员: 8, 其他人员: 9") String userType,
            @ApiParam("问题类型") List<String> fdbkType,
            @ApiParam("反馈描述") String fdbkDesc,
            @ApiParam("开发助手") Long assistantId,
            @ApiParam("用户id") String uid) {
        // Builds the map for QAUtil.saveQAResult: action is "QA_DISP_" followed by grouptype, api
        // is always "true", and billno is included only when one is given. This method itself
        // always answers OK.
        QaUserTrackUtil.recordUserAction("qaFeedback", clientType, uid, userType);
        Map<String, String> params = new HashMap<>(16);
        params.put("question", question);
        params.put("answer", answer);
        params.put("api", "true");
        params.put("action", "QA_DISP_" + grouptype);
        if (StringUtils.isNotBlank(billNo)) {
            params.put("billno", billNo);
        }
        // A null or empty knlIds becomes an empty list, so saveQAResult always receives a list.
        List<Object> list = CollectionUtils.isEmpty(knlIds) ? new ArrayList<>(10) : new ArrayList<>(knlIds);
        QAUtil.saveQAResult(params, assistantId, type, clientType,list ,fdbkType, fdbkDesc);
        return CustomApiResult.success("OK");
    }

    /**
     * @param corpusNumber 知识库编码
     * @param question     用户问题
     * @param clientType   客户端类型
     * @param userType     用户类型
     * @param uid          用户id
     * @return 嵌入语句
     */
    @ApiPostMapping("qaEmbedding")
    public CustomApiResult<List<Map<String, String>>> qaEmbedding(
            @ApiParam(value = "知识库编码", required = true) String corpusNumber,
            @ApiParam(value = "用户问题", required = true) String question,
            @ApiParam(value = "客户端类型", example = "Web端：1, Idea：2, vsCode:3, 侧边栏: 4, 其他：99 ") Integer clientType,
            @ApiParam(value = "用户类型", example = "星辰客户: 1, 星辰集团: 2, 交付伙伴: 3, 星辰伙伴: 4, ISV伙伴: 5, 其他伙伴: 6, 院校人员: 7, 企业人员: 8, 其他人员: 9") String userType,
            @ApiParam("用户id") String uid
    ) {
        // Looks up the corpus by number through the cache-backed reader and uses only the first
        // match. No match fails with code 101.
        try {
            QaUserTrackUtil.recordUserAction("qaEmbedding", clientType, uid, userType);
            QFilter qFilter = new QFilter("number", "=", corpusNumber);
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("corpus_libs");
            Map<Object, DynamicObject> mapCorpus = BusinessDataReader.loadFromCache(type, new QFilter[]{qFilter});
            Optional<DynamicObject> first = mapCorpus.values().stream().findFirst();
            if (!first.isPresent()) {
                return CustomApiResult.fail("101", "corpus_libs number not exists. " + corpusNumber);
            }
            // The corpus's indexmethod decides how MilvusDao is created, and the search is limited
            // to this corpus's id.
            MilvusDao milvusDao = MilvusDao.createByKM(first.get().getString("indexmethod"));
            List<Chunk> result = milvusDao.search(Collections.singletonList(first.get().getLong("id")), question);

            List<Map<String, String>> chunkList = new ArrayList<>(16);
            // Each chunk becomes a map of three strings. String.valueOf turns a null field into
            // the text "null".
            for (Chunk chunk : result) {
                Map<String, String> map = new HashMap<>(16);
                map.put("doc_id", String.valueOf(chunk.getId()));
                map.put("content", String.valueOf(chunk.getChunk()));
                map.put("scores", String.valueOf(chunk.getScores()));
                chunkList.add(map);
            }

            return CustomApiResult.success(chunkList);
        } catch (Exception ex) {
            // Any exception, including one from the search, is reported as code 109.
            logger.error(ex);
            return CustomApiResult.fail("109", ex.getMessage());
        }
    }

    /**
     * A message with no data is treated as not ended, so it never closes a batch early.
     */
    private static boolean isEnd(LLMAPIMsg response) {
        LLMData data = response.getData();
        if (data != null) {
            return data.isEnd();
        }
        return false;
    }

}
