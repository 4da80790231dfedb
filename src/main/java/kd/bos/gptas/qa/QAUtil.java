/*
 * Supports a question-answering assistant. It saves each question and answer to bos_qaresult and
 * each question's retrieved segments to bos_qarecord. It builds LLM prompts from templates, loaded
 * from an enabled bos_skillcorpus row or else from a classpath resource, and fills them with
 * context chunks found by vector search over a corpus library. Chunk ids returned in a chat
 * session are kept in QASessionCache, so later searches in that session skip them. Selected chunks
 * become doc_id/content maps capped at MAX_TOKEN_LENGTH characters. Prompts are run either through
 * the OpenAPI client or through dispatched GaiPromptService calls, synchronously or as a task with
 * a callback.
 */
package kd.bos.gptas.qa;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.qa.model.RefFile;
import kd.bos.gptas.qa.model.UserHistoryMessage;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QAUtil {
    /**
     * Application id under which ResManager looks up the localized caption suffix in
     * getSourceByFormView.
     */
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    private static final Logger log = LoggerFactory.getLogger(QAUtil.class);
    /**
     * Assistant id stored by saveQAResult when the caller passes null or 0.
     */
    public static final Long DEFAULT_ASSISTANT_ID = 100000L;

    /**
     * Budget compared against String.length() sums, so it counts characters of chunk text, not
     * model tokens.
     */
    public static final int MAX_TOKEN_LENGTH = 7800;



    /**
     * 查询chunk,获取时间字段
     *
     * @param chunkIds
     * @return
     */
    public static DynamicObjectCollection getChunks(Object[] chunkIds) {
        // Filtering on the segment entry id yields one row per matching corpus/segment pair, each
        // carrying the corpus id and that segment's time.
        QFilter qFilter = new QFilter("segmententity.id", "in", chunkIds);
        return QueryServiceHelper.query("knl_corpus", "id,segmententity.segtime", new QFilter[] {qFilter});
    }

    /**
     * Returns the given array itself, with no lookup or copy.
     */
    public static Object[] getChunkBusinessIds(Object[] chunkIds) {
        return chunkIds;
    }

    /**
     * 根据chunk查询文件
     *
     * @param chunkIds
     * @return
     */
    public static List<DynamicObject> getFileNameByChunkId(Object[] chunkIds) {
        QFilter qFilter = new QFilter("segmententity.id", "in", chunkIds);
        // Because the query reaches into segment entries, a file with several matching chunks
        // comes back as several rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("knl_corpus",
            "id,number,name,datasource_id,segmententity.id,segmententity.segtime", new QFilter[]{qFilter});

        // Keeps the first row seen per corpus id and preserves query order, so chunks hitting
        // three segments of file A and one of file B yield [A, B].
        Map<Object, DynamicObject> map = new HashMap<>(16);
        List<DynamicObject> list = new ArrayList<>(16);
        for (DynamicObject row : rows) {
            if (!map.containsKey(row.get("id"))) {
                map.put(row.get("id"), row);
                list.add(row);
            }
        }
        return list;
    }

    /**
     * 保存问答
     */
    public static void saveQAResult(Map<String, String> params, Long assistantId, String resultType, Integer clientType, List<Object> knlId, List<String> fdbkType, String fdbkDesc) {
        // Question and answer must be non-null, because safeSubString calls length() on them.
        String question = params.get("question");
        String currentPageId = params.get("PAGE_ID");
        String formId = "";
        // An "api" key marks a non-UI caller. Otherwise the source form comes from the session
        // view: PAGE_ID first, then ROOT_PAGE_ID when PAGE_ID is empty or has no view.
        if(params.containsKey("api")){
            formId="API";
        }else {
            IFormView viewNoPlugin;
            if(StringUtils.isNotEmpty(currentPageId)) {
                viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(currentPageId);
                if(viewNoPlugin==null){
                    viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(params.get("ROOT_PAGE_ID"));
                }
            } else {
                viewNoPlugin = SessionManager.getCurrent().getViewNoPlugin(params.get("ROOT_PAGE_ID"));
            }
            formId=getSourceByFormView(viewNoPlugin);
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_qaresult");
        DynamicObject data = new DynamicObject(type);
        long id = ID.genLongId();

        // Default bill number is the generated id with a fixed prefix, e.g. "QAR_" followed by the
        // id.
        String billNo =  "QAR_" + id;
        // A caller-supplied billno deletes the existing result with that number before saving
        // under the same number, so re-saving replaces the record instead of duplicating it.
        if (params.containsKey("billno")) {
            BusinessDataWriter.delete("bos_qaresult", new QFilter[]{new QFilter("billno", "=", params.get("billno"))});
            billNo = params.get("billno");
        }
        data.set("billno", billNo);
        data.set("billstatus", "A");
        data.set("creator_id", RequestContext.get().getCurrUserId());
        // The plain fields hold at most the first 2000 characters, while the *_tag fields keep the
        // full text.
        data.set("userinput", safeSubString(question,2000));
        data.set("userinput_tag", question);
        data.set("answer", safeSubString(params.get("answer"),2000));
        data.set("answer_tag", params.get("answer"));
        data.set("currentpage", formId);
        data.set("type", resultType);
        data.set("clienttype", clientType);
        // Feedback is stored only for result type "C". A null list or description becomes an empty
        // string, and a list such as [x, y] is stored as "x,y".
        if("C".equals(resultType)) {
            data.set("fdbktype", null == fdbkType?"":String.join(",",fdbkType));
            data.set("fdbkdesc",null == fdbkDesc?"":fdbkDesc);
        }
        if(null == assistantId || 0L == assistantId){
            assistantId = DEFAULT_ASSISTANT_ID;
        }
        data.set("assistant", assistantId);
        String action = params.get("action");
        // The library number is read from the ninth character onward, so "QA_DISP_abc" looks up
        // corpus library "abc". If no library matches, grouptype stays unset.
        if(StringUtils.isNotEmpty(action) && action.startsWith("QA_DISP")) {
            String number = action.substring(8);
            Map<Object, DynamicObject> map = BusinessDataReader.loadFromCache("corpus_libs",
                    new QFilter[]{new QFilter("number", "=", number)});
            if(!map.isEmpty()) {
                DynamicObject row = map.values().iterator().next();
                data.set("grouptype_id", row.get("id"));
            }
        }
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        // Adds one entry row per referenced knowledge file id, so knlId must not be null.
        for (Object o : knlId) {
            DynamicObject row = entryentity.addNew();
            row.set("file_id", o);
        }
        BusinessDataWriter.save(type, new Object[]{data});
    }

    /**
     * 保存问题记录
     */
    public static void saveQARecord(Map<String, String> params,  List<Object> knlId) {
        // Logs the segment ids as JSON before saving, for tracing what was retrieved.
        log.info("QAUtil.saveQARecord knlId " + SerializationUtils.toJsonString(knlId));
        String question = params.get("question");

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_qarecord");
        DynamicObject data = new DynamicObject(type);
        long id = ID.genLongId();

        String billNo =  "QARECORD_" + id;
        // Same replace-by-billno rule as saveQAResult: delete the old record, then reuse its
        // number.
        if (params.containsKey("billno")) {
            BusinessDataWriter.delete("bos_qarecord", new QFilter[]{new QFilter("billno", "=", params.get("billno"))});
            billNo = params.get("billno");
        }
        data.set("billno", billNo);
        data.set("billstatus", "A");
        data.set("creator_id", RequestContext.get().getCurrUserId());
        data.set("question", safeSubString(question,2000));
        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        // Each id becomes a segment entry row on the record.
        for (Object o : knlId) {
            DynamicObject row = entryentity.addNew();
            row.set("segmentid", o);
        }
        BusinessDataWriter.save(type, new Object[]{data});
    }

    /**
     * Returns at most the first end characters. str must not be null.
     */
    private static String safeSubString(String str,int end){
        if(str.length()>end){
           return str.substring(0,end);
        }
        return str;
    }
    /**
     * Builds a "caption(formId)" label for the form a question came from. A null view gives a
     * fixed placeholder text.
     */
    static String getSourceByFormView(IFormView viewNoPlugin) {

        if(viewNoPlugin==null){
            return "null formid ";
        }
        String caption = viewNoPlugin.getFormShowParameter().getCaption();

        String formId;
        // List views report the bill form id of the listed entity. Their caption gets the
        // localized suffix (key QAUtil_1) only when the caption is non-empty.
        if(viewNoPlugin.getFormShowParameter() instanceof ListShowParameter) {
            formId = ((ListShowParameter) viewNoPlugin.getFormShowParameter()).getBillFormId();
            if(StringUtils.isNotEmpty(caption)){
                caption += ResManager.loadKDString("列表","QAUtil_1", BOS_DEVPORTAL_GPTAS,new Object[0]);
            }
        } else {
            formId = viewNoPlugin.getFormShowParameter().getFormId();
        }
        // An empty caption falls back to the form's configured caption, looked up only when a form
        // id is known.
        if(StringUtils.isEmpty(caption) && StringUtils.isNotEmpty(formId)) {
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            caption = formConfig.getCaption().toString();
        }

        return caption + "(" + formId + ")";
    }

    /**
     * Maps code-generation library numbers to their SDK library numbers. Whether a number is a key
     * decides both code-style prompt grouping and SDK chunk enrichment.
     */
    private static final Map<String,String> SDKMap = new HashMap<>();
    static{
        SDKMap.put("cosmic_codegen_java","cosmic_java_sdk");
        SDKMap.put("cosmic_codegen_kingscript","cosmic_kingscript_sdk");
    }

    public static String buildPrompt(String question,String number,String chatSessionId){
       // Template type 0 selects the default template through PromptTemplateEnum.fromType.
       return buildPrompt(question,number,chatSessionId,0);
    }
    public static String buildPrompt(String question,String number,String chatSessionId,Integer promptTemplateType) {
        // Only the QA template and the two CodeGen templates get {{chunks}} filled from a top-5
        // search. All other templates get just {{user_input}}.
        PromptTemplateEnum promptTemplateEnum = PromptTemplateEnum.fromType(promptTemplateType);
        String promptTemplatePath = promptTemplateEnum.getPath();
        String prompt = getActionPromptFromFile(promptTemplatePath);

       if(promptTemplateEnum == PromptTemplateEnum.QA || promptTemplateEnum ==  PromptTemplateEnum.Java_CodeGen
               || promptTemplateEnum ==  PromptTemplateEnum.KingScript_CodeGen) {
           List<Chunk> result = searchChunkList(question, number, 5, chatSessionId);
           List<Map<String, String>> chunkList = createPromptList(number, result, false);
           // String.replace substitutes every {{chunks}} occurrence with the JSON array of
           // doc_id/content maps.
           prompt = prompt.replace("{{chunks}}", SerializationUtils.toJsonString(chunkList));
       }
        // Runs after chunk insertion, so a literal {{user_input}} inside chunk text is replaced as
        // well.
        prompt = prompt.replace("{{user_input}}", question);

        return prompt;
    }

    public static String buildNextPrompt(String question,String number,String chatSessionId){

        // Follow-up questions always use the fixed QANext template, a top-5 search and chunk mode
        // (allArticle false).
        String prompt = getActionPromptFromFile("prompt/QANext.md");

        List<Chunk> result = searchChunkList(question,number, 5, chatSessionId);

        List<Map<String,String>> chunkList= createPromptList(number,result,false);

        prompt = prompt.replace("{{chunks}}", SerializationUtils.toJsonString(chunkList));

        prompt = prompt.replace("{{user_input}}",question);

        return prompt;
    }

    public static String buildSummaryPrompt(String question,List<UserHistoryMessage> historyMessages){

        // Template placeholders are user_input, user_history (numbered Q/A pairs), user_q and
        // user_a.
        String prompt = getActionPromptFromFile("prompt/QASummary.md");

        prompt = prompt.replace("{{user_input}}",question);
        StringBuilder userHistory = new StringBuilder();
        StringBuilder userQ = new StringBuilder();
        StringBuilder userA = new StringBuilder();
        // Pairs are numbered from 1. Two messages produce "Q1: …\nA1: …\nQ2: …\nA2: …\n".
        int i = 1;
        for(UserHistoryMessage historyMessage:historyMessages){
            userHistory.append("Q").append(i).append(": ").append(historyMessage.getInput()).append("\n");
            // user_history takes the question from getInput while user_q takes it from getUser.
            userQ.append(historyMessage.getUser()).append("\n");

            userHistory.append("A").append(i).append(": ").append(historyMessage.getAssistant()).append("\n");
            userA.append(historyMessage.getAssistant()).append("\n");
            i++;
        }
        prompt = prompt.replace("{{user_history}}", userHistory.toString());
        prompt = prompt.replace("{{user_q}}", userQ.toString());
        prompt = prompt.replace("{{user_a}}", userA.toString());
        return prompt;
    }

    public static List<Map<String,String>> createPromptList(String number,List<Chunk> result,boolean allArticle) {

        List<Map<String,String>> chunkList;
        // SDK-mapped libraries group code chunks by file. Other libraries use knowledge chunks or
        // full articles per allArticle.
        if(SDKMap.containsKey(number)){
            chunkList= createCodePromptList(result);
        }else{
            chunkList = createKMPromptList(result,allArticle);
        }
        return chunkList;
    }

    public static List<Chunk> searchChunkList(String question,String number,int top,String chatSessionId){
        // Resolves the library by number from cache and throws when none exists; its id and
        // indexmethod drive the vector search.
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("corpus_libs");
        Map<Object, DynamicObject> mapCorpus = BusinessDataReader.loadFromCache(type, new QFilter[]{qFilter});
        Optional<DynamicObject> first = mapCorpus.values().stream().findFirst();
        if(!first.isPresent()){
            throw new RuntimeException("corpus_libs not exists. "+number);
        }
        // Cache keyed by chat session id, shared between successive searches in one conversation.
        QASessionCache qaSessionCache = new QASessionCache(chatSessionId);
        // 加入上次问答的知识库文件的chunk 来进行查询
        List<Long> lastRefChunkIds = new ArrayList<>(16);
        // Ids of files cited in the previous answer must parse as longs. Every segment of those
        // files is passed to the search as extra chunk ids.
        List<RefFile> lastRefFile = qaSessionCache.getLastRefFile();
        if(CollectionUtils.isNotEmpty(lastRefFile)){
            DynamicObjectType knlType = EntityMetadataCache.getDataEntityType("knl_corpus");
            List<Long> idList = new ArrayList<>(lastRefFile.size());
            for(RefFile refFile:lastRefFile){
                idList.add(Long.parseLong(refFile.getId()));
            }
            QFilter qFilterKNL = new QFilter("id", "in", idList);
            Map<Object, DynamicObject> knlCorpus = BusinessDataReader.loadFromCache(knlType,  new QFilter[]{qFilterKNL});
            for(Map.Entry<Object,DynamicObject> kv:knlCorpus.entrySet()){
                DynamicObjectCollection chunks = kv.getValue().getDynamicObjectCollection("segmententity");
                for (DynamicObject row : chunks) {
                    lastRefChunkIds.add(row.getLong("id"));
                }
            }
        }
        List<Chunk> result;
        // The library's index method selects the DAO. try-with-resources closes it, and any
        // failure is rethrown unchecked.
        try (MilvusDao milvusDao = MilvusDao.createByKM(first.get().getString("indexmethod"))){
            result = milvusDao.searchByChunks( Collections.singletonList(first.get().getLong("id")), lastRefChunkIds,question, top);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // 对于已经搜过的chunk进行过滤 保证每次结果不一样
        String[] existsChunkIds = qaSessionCache.getChunkList();
        // Ids already returned earlier in this session. Together with null chunk text, they cause
        // a hit to be dropped.
        Set<Long> existsChunkIdSet = new HashSet<>();
        if(existsChunkIds!=null){
            for(String existsChunkId:existsChunkIds){
                existsChunkIdSet.add(Long.parseLong(existsChunkId));
            }
        }

        result.removeIf(o -> o.getChunk() == null || existsChunkIdSet.contains(o.getId()));

        // For SDK-mapped libraries, SDK chunks similar to the hits are appended. The filter is
        // then applied again so the added chunks also lose nulls and already-seen ids.
        if(SDKMap.containsKey(number)){
            fillSDKChunk(result,SDKMap.get(number),first.get().getLong("id"));
        }

        result.removeIf(o -> o.getChunk() == null || existsChunkIdSet.contains(o.getId()));

        // The surviving ids are stored in the session cache, so the next search in the same
        // session excludes them.
        String[] chunkIds = new String[result.size()];
        int i = 0;
        for(Chunk chunk:result){
            chunkIds[i++]=String.valueOf(chunk.getId());
        }
        qaSessionCache.addChunkList(chunkIds);
        return result;
    }
    public static List<Map<String,String>> createKMPromptList(List<Chunk> result,boolean allArticle){
        // In full-article mode, each distinct article's length is counted once. Full text is used
        // only when the total is at most 4000 (16*250): articles of 1500 and 2000 give 3500, so
        // full text is used.
        Map<Object,Long> articleLengths = new HashMap<>(16);
        if(allArticle){
            // 使用全文
            int n = 0;
            for(Chunk chunk:result){
                Object pk = chunk.getKNLId();
                if(!articleLengths.containsKey(pk)){
                    n+= chunk.getKNLLength();
                    articleLengths.put(pk,chunk.getKNLLength());
                }
            }
            allArticle = n<=16*250;
        }

        List<Map<String,String>> chunkList = new ArrayList<>(result.size());
        if(!allArticle){
            // 使用chunk的方式
            int token = 0;
            // 找出全部的分片
            for(Chunk chunk:result){
                // Chunk mode skips empty chunks and adds chunks while the running length stays at
                // or below 7800.
                if(StringUtils.isNotEmpty(chunk.getChunk())){
                    Map<String,String> map = new HashMap<>(16);
                    map.put("doc_id", String.valueOf(chunk.getId()));
                    map.put("content", chunk.getChunk());


                    // The first chunk that would overflow is cut to the remaining budget and ends
                    // the loop. With 7000 used, a 1200-character chunk keeps 800. With exactly
                    // 7800 used, an empty content is added.
                    if((token+chunk.getChunk().length())<=MAX_TOKEN_LENGTH){
                        chunkList.add(map);
                        token += chunk.getChunk().length();
                    }else{

                        // 把chunk进行截断
                        String chunkText = chunk.getChunk();
                        chunkText = chunkText.substring(0,(MAX_TOKEN_LENGTH-token));
                        map.put("content", chunkText);
                        chunkList.add(map);
                        break;
                    }
                }
            }
        }else{

            // Full-article mode loads the distinct knl_corpus rows and takes content from
            // inputcontent_tag. Order follows what the loader returns, not search rank.
            IDataEntityType type = EntityMetadataCache.getDataEntityType("knl_corpus");
            Object[] articles = BusinessDataReader.load(articleLengths.keySet().toArray(),type);
            for(Object article:articles){
                DynamicObject row = (DynamicObject)article;
                Map<String,String> map = new HashMap<>(16);
                map.put("doc_id",row.getString("id"));
                map.put("content",row.getString("inputcontent_tag"));
                chunkList.add(map);
            }
        }
        return chunkList;
    }

    private static List<Map<String,String>> createCodePromptList(List<Chunk> result){
        // Removes chunks without a file id from the caller's list in place. Then groups chunks by
        // file id; HashMap iteration means group order is not search rank.
        result.removeIf(item -> item.getKNLId() == null);
        Map<Long,List<Chunk>> mapChunk = new HashMap<>(16);
        // 方法相关的chunk在一起
        result.forEach(item->{
            List<Chunk> chunkList = mapChunk.computeIfAbsent(item.getKNLId(), k -> new ArrayList<>(16));
            chunkList.add(item);
        });
        int total = 0;
        List<Map<String,String>> chunkList = new ArrayList<>(result.size());
        for(Map.Entry<Long,List<Chunk>> kv:mapChunk.entrySet()){
            Map<String,String> map = new HashMap<>(16);
            // Each group's doc_id is its first chunk's id. Its content opens with that chunk's
            // code description followed by "{ \r\n".
            map.put("doc_id",String.valueOf(kv.getValue().get(0).getId()));
            StringBuilder content = new StringBuilder();
            content.append(kv.getValue().get(0).getCodeDesc()).append("{ \r\n");
            // 删除每个方法中相同的类声明信息 可以多返回X chunk的信息
            for(Chunk chunk: kv.getValue()){
                // Drops each chunk's first line by skipping its length plus two line-break
                // characters. "class A\r\nvoid f(){}" keeps "void f(){}". A chunk with nothing
                // after that adds nothing.
                String[] split = chunk.getChunk().split("[\r\n]");
                if((split[0].length()+2)<chunk.getChunk().length()){
                    content.append(chunk.getChunk().substring(split[0].length()+2));
                }
            }
            content.append("\r\n}");
            map.put("content",content.toString());
            // When this group would push the total past 7800, it is cut to the remaining budget,
            // added, and the loop stops. E.g. with 7000 used, a 1000-character group keeps 800.
            if((total+content.length())>MAX_TOKEN_LENGTH){
                // 裁减最后一个方法
                content.delete(MAX_TOKEN_LENGTH-total,content.length());
                map.put("content",content.toString());
                // 放进去保持和前面的相同的结构
                chunkList.add(map);
                break;
            }else{
                chunkList.add(map);
            }
            total+=content.length();
        }
        return chunkList;
    }



    /**
     * Looks up the SDK library by number. If it is missing, it logs a warning and leaves chunkList
     * unchanged.
     */
    private static void fillSDKChunk(List<Chunk> chunkList,String sdkNumber,Long repoId){
        QFilter qFilter = new QFilter("number", "=", sdkNumber);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("corpus_libs");
        Map<Object, DynamicObject> mapCorpus = BusinessDataReader.loadFromCache(type, new QFilter[]{qFilter});
        Optional<DynamicObject> first = mapCorpus.values().stream().findFirst();
        if(!first.isPresent()){
            log.warn("sdk corpus lib not exists.{} ",sdkNumber);
            return;
        }
        List<Long> sdkRepoList = Collections.singletonList(first.get().getLong("id"));
        try (MilvusDao milvusDao = MilvusDao.createByKM(first.get().getString("indexmethod"))) {
            // Fetches the stored vectors of the current hits from the searched library, then
            // searches the SDK library with each vector.
            List<Chunk> vectorList = milvusDao.query(Collections.singletonList(repoId), chunkList.stream().map(item-> item.getId()).collect(Collectors.toList()), false);

            // Keying by id de-duplicates SDK chunks reached from several vectors before they are
            // appended to the caller's list.
            Map<Long,Chunk> map = new HashMap<>(16);
            for(Chunk chunk:vectorList){
                List<Chunk> sdkList = milvusDao.searchIds(chunk.getVector(), sdkRepoList);
                for(Chunk c:sdkList){
                    map.put(c.getId(),c);
                }
            }
            chunkList.addAll(map.values());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Looks first for an enabled bos_skillcorpus row whose path or number equals filePath.
     * Otherwise it reads the resource under this package's directory: "prompt/QANext.md" resolves
     * to "/kd/bos/gptas/qa/prompt/QANext.md". A missing resource yields "".
     */
    public static String getActionPromptFromFile(String filePath) {

        QFilter qFilter = new QFilter("path", "=",filePath);
        qFilter.or("number", "=",filePath);
        Optional<String> prompt = loadPromptFromSkillcorpus(qFilter);
        if(prompt.isPresent()){
            return prompt.get();
        }

        try (InputStream inputStream = QAUtil.class.getResourceAsStream("/"+QAUtil.class.getPackage().getName().replace(".","/")+"/"+filePath)){
            if (inputStream == null) {
                return "";
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // 读取流的字节
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Bytes are read in 1024-byte blocks and decoded as UTF-8 once at the end, so
            // multibyte characters split across blocks stay intact.
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                bytes.write(buffer, 0, bytesRead);
            }

            // 将读取到的字节流按UTF-8转换为字符串
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



    /**
     * 加载prompt
     *
     * @param qFilter
     * @return
     */
    private static Optional<String> loadPromptFromSkillcorpus(QFilter qFilter) {
        // The caller's filter is combined with enable = true, and the first loaded row wins. A
        // null or empty inputcontent_tag counts as absent, so the caller falls back to the
        // resource file.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_skillcorpus", "number, name, inputcontent, inputcontent_tag",qFilter.and(enableFilter).toArray());
        if(dynamicObjects != null && dynamicObjects.length > 0) {
            String json  = dynamicObjects[0].getString("inputcontent_tag");
            return Optional.ofNullable(json).filter(StringUtils::isNotEmpty);
        }
        return Optional.empty();
    }
    public static String invokePromptService(Object promptNumber,String input) {
        return  invokePromptService(promptNumber,input,"");
    }


    public static String invokePromptService(Object promptNumber,String input,String chatSessionId) {

        // When tenant property gpt.local.enable is "true", the prompt runs over HTTP through
        // OpenApiClient. Otherwise a gai_prompt row is looked up by number and run through
        // GaiPromptService.
        String localEnable = SystemPropertyUtils.getProptyByTenant("gpt.local.enable", String.valueOf(Boolean.FALSE));
        if (String.valueOf(Boolean.TRUE).equals(localEnable)) {
            OpenApiClient openApiClient = OpenApiClient.builder().build();
            Map<String, Object> apiParams =   new HashMap<>(16);
            apiParams.put("stream", Boolean.FALSE);
            apiParams.put("promptNumber", promptNumber);
            apiParams.put("input", input);
            apiParams.put("chatSessionId", chatSessionId);
            apiParams.put("varParams", new HashMap<>(1));

            JsonObject jsonObject;
            // The session-history endpoint nests its payload under data.result; llmValue is then
            // read from that object's data member.
            if(StringUtils.isNotEmpty(chatSessionId)) {
                jsonObject = openApiClient.requestPost("/kapi/v2/kdtest/gai/promptSyncCallUseHistory",SerializationUtils.toJsonString(apiParams));
                jsonObject = jsonObject.getAsJsonObject("data").getAsJsonObject("result");

            }else{
                jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall",SerializationUtils.toJsonString(apiParams));
            }

            return jsonObject.getAsJsonObject("data").get("llmValue").getAsString();

        }else {
            // The dispatch path passes an empty variable map and picks syncCallUseHistoryMsg when
            // a session id is present.
            QFilter[] qFilters = new QFilter[] {new QFilter("number", "=", promptNumber)};

            Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
            Optional<DynamicObject> first = prompt.values().stream().findFirst();
            if (first.isPresent()) {
                DynamicObject promptData = prompt.values().stream().findFirst().get();
                Map<String, String> blank_params = new HashMap<>(16);
                Map<String, Object> ret;
                if(StringUtils.isNotEmpty(chatSessionId)) {
                    ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                            "syncCallUseHistoryMsg", new Object[]{chatSessionId, promptData.get("id"), input, blank_params});
                }else{
                    ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                            "syncCall", new Object[]{promptData.get("id"), input, blank_params});
                }

                // A missing status counts as false, and a false status throws the service's
                // errMsg.
                boolean status = ret.get("status") != null ? (boolean) ret.get("status") : false;
                if (status) {
                    Map<String, Object> dataMap = (Map<String, Object>) ret.get("data");
                    return (String) dataMap.get("llmValue");
                } else {
                    throw new RuntimeException((String) ret.get("errMsg"));
                }
            }
        }
        // Reached only on the dispatch path when no gai_prompt row has this number.
        throw new RuntimeException("prompt not exists. number:=" + promptNumber);
    }

    public static String invokePromptServiceAsync(String promptNumber,String input) {
        // An empty session id selects the asyncCall variant without history.
        return  invokePromptServiceAsync(promptNumber,input,"");
    }

    public static String invokePromptServiceAsync(String promptNumber,String input,String chatSessionId) {

        // Same prompt lookup as the dispatch path of invokePromptService, but it returns a task id
        // and sends the callback target.
        QFilter[] qFilters = new QFilter[] {new QFilter("number", "=", promptNumber)};

        Map<Object, DynamicObject> prompt = BusinessDataReader.loadFromCache("gai_prompt", qFilters);
        Optional<DynamicObject> first = prompt.values().stream().findFirst();
        if(first.isPresent()) {
            DynamicObject promptData = prompt.values().stream().findFirst().get();
            Map<String,String> blank_params = new HashMap<>(16);
            Map<String, Object> ret;
            if(StringUtils.isNotEmpty(chatSessionId)) {
                ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai","gai","GaiPromptService",
                        "asyncCallUseHistoryMsg",new Object[]{buildCallBackInfo(),chatSessionId,true,promptData.get("id"),input,blank_params});


            }else{
                ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai","gai","GaiPromptService",
                        "asyncCall",new Object[]{buildCallBackInfo(),true,promptData.get("id"),input,blank_params});

            }
            String taskId = getTaskId(ret);
            // A blank task id, whether from a false status or a missing task_id, throws the
            // service's errMsg.
            if(kd.bos.dataentity.utils.StringUtils.isBlank(taskId)){
                throw new RuntimeException((String)ret.get("errMsg"));
            }
            return taskId;
        }
        throw new RuntimeException("prompt not exists. number:=" + promptNumber);
    }

    private static String getTaskId(Map<String, Object> result) {
        // task_id is read from data only when status is true; otherwise the result is "".
        boolean status = result.get("status") != null ? (boolean)result.get("status") : false;
        if(status){
            Map<String, Object> data = (Map<String, Object>)result.get("data");
            return  (String)data.get("task_id");
        }
        return "";
    }

    /**
     * 任务回调信息
     */
    private static Map<String,String> buildCallBackInfo(){
        // A new map each call, naming service QACallBackService, method callBack, in cloud and app
        // "bos".
        Map<String,String> callBackInfo =  new HashMap<>();
        callBackInfo.put("cloudId", "bos");
        callBackInfo.put("appId", "bos");
        callBackInfo.put("serviceName", "QACallBackService");
        callBackInfo.put("methodName", "callBack");
        return callBackInfo;
    }
}
