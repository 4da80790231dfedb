/*
 * Builds recommended questions by searching a knowledge base. The answer is first condensed by a
 * model prompt and then used for a vector search over the repositories linked to a corpus library.
 * The library number comes from the second pipe-separated segment of the action. The ids of the
 * found segments are matched against t_qa_knl.fsegmentid, and the resulting fids are loaded as
 * bos_qarecord entries whose question field is returned.
 */
package kd.bos.gptas.qa.recommend.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.gptas.qa.recommend.RecommendQAService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过知识库检索方式生成推荐问题
 */
public class RetrievalRecommendQA implements RecommendQAService {

    private static final String EXTRACT_QA_PROMPT_NUMBER="bos_qa_240409EEXTRACT";
    private static final Logger log = LoggerFactory.getLogger(RetrievalRecommendQA.class);

    @Override
    public List<String> generateRecoAnswer(Map<String, String> params) {
        List<String> questions=new ArrayList<>();
        String answer= params.get("answer");
        //使用大模型获取answer关键信息
        String keyContent=extractContent(answer);

        // action must be present; its second segment is used only when there are at least three
        // segments, so "QA_RECOM|lib01|P001" gives lib01.
        String actionName=params.get("action");
        String[] actionParts = actionName.split("\\|");
        String number="";
        if(actionParts.length>2){
            number=actionParts[1];
        }
        List<Long> repoIdList=new ArrayList<>();
        if(StringUtils.isNotBlank(number)) {
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("corpus_libs", new QFilter[]{new QFilter("number", "=", number)});
            Collection<DynamicObject> dynamicObjects = result.values();
            // Libraries whose repoid_id is 0 contribute no repository.
            for(DynamicObject corpusLib:dynamicObjects) {
                long repoid = corpusLib.getLong("repoid_id");
                if(repoid!=0) {
                    repoIdList.add(repoid);
                }
            }
        }

        //通过milvus从知识库获取问题
        List<Chunk> list = new ArrayList<>();
        try {
            log.info("RetrievalRecommendQA.generateRecoAnswer repoIdList is"+SerializationUtils.toJsonString(repoIdList) +"  keyContent is"+keyContent);
            // The DAO is created from the first repository id. An empty list makes get(0) throw,
            // which the catch logs, leaving list empty and the result empty.
            list = MilvusDao.createByGaiRepo(repoIdList.get(0)).search(repoIdList, keyContent);
            log.info("RetrievalRecommendQA.generateRecoAnswer search result is"+ SerializationUtils.toJsonString(list)+ " repoId is"+SerializationUtils.toJsonString(repoIdList));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        List<Object> fsegmentids=new ArrayList<>();
        if (list.size()>0){
            for(Chunk chunk:list){
                // Chunk ids are parsed as longs to match fsegmentid; a non-numeric id throws
                // NumberFormatException out of this method.
                fsegmentids.add(Long.valueOf(chunk.getId()));
            }
        }
        //获取问题的fid
        if(fsegmentids.size()>0){
            log.info("search segmentid is "+SerializationUtils.toJsonString(fsegmentids));
            SqlBuilder sql = new SqlBuilder();

            sql.append("select fid from t_qa_knl ");
            // appendIn builds one IN condition over all collected segment ids.
            sql.appendIn("where fsegmentid", fsegmentids);

            // Duplicate fids collapse in the set, so each question record is loaded once.
            Set<Long> ids = DB.query(DBRoute.basedata, sql, rs -> {
                Set<Long> fids = new HashSet<Long>(16);
                while (rs.next()) {
                    fids.add(rs.getLong("fid"));
                }
                return fids;
            });

            //通过bos_qarecord的fid获取问题数据
            Map<Object, DynamicObject> searchQa = BusinessDataReader.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("bos_qarecord"));
            // Questions are returned in the loaded map's key order, not in search-rank order.
            Set<Object> keys = searchQa.keySet();
            for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
                String question = searchQa.get(iterator.next()).getString("question");
                questions.add(question);
            }
        }
        return questions;
    }

    /**
     * Returns the LLM text of the syncCall result, or "" when the prompt is not unique, the content
     * is blank or the result has no data.
     */
    private String extractContent(String content) {
        //获取prompt变量
        Map<String ,String> variableMap= new HashMap<>();
        variableMap.put("user_input",content);

        long promptId=0;
        //通过EXTRACT_QA_PROMPT_NUMBER获gai_prompt表（ptompt定义表）
        Map<Object, DynamicObject> promptObj = BusinessDataReader.loadFromCache("gai_prompt",
                new QFilter[]{new QFilter("number", "=",EXTRACT_QA_PROMPT_NUMBER)});
        // Zero or several prompts with this number give an empty keyContent, which is still passed
        // on to the search.
        if(promptObj.size()!=1){
            return "";
        }
        Set<Object> fids = promptObj.keySet();
        for (Object fid : fids) {
            //获取gai_prompt表id
            promptId = (Long) fid;
        }

        //没有prompt或内容为空时跳过
        if(promptId!=0&& StringUtils.isNotBlank(content)){
            // The content serves as both the prompt input and the user_input variable; unlike
            // GPTRecommendQA, no status field is checked.
            Object[] params = new Object[] {promptId,content,variableMap};
            log.info("RetrievalRecommendQA.extractContent variableMap is"+SerializationUtils.toJsonString(variableMap));
            Map<String, Object> result = (Map<String, Object> )DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", params);
            Map<String, Object> dataMap = (Map<String, Object>)result.get("data");
            return dataMap == null ? "" : (String) dataMap.get("llmValue");
        }
        return "";
    }
}
