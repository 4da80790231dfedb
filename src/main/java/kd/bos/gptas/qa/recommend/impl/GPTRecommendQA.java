/*
 * Asks a language model for follow-up questions about an answer and returns them as a list. When
 * the tenant property gpt.local.enable is true, the prompt id is fixed; otherwise it is looked up
 * in gai_prompt by RECOMMEND_QA_PROMPT_NUMBER. The call goes either to the OpenAPI endpoint,
 * through a lazily built shared client, or to GaiPromptService.syncCall. The returned text is
 * split into lines, and the first two characters of each line are dropped.
 */
package kd.bos.gptas.qa.recommend.impl;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.qa.recommend.RecommendQAService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过大模型生成推荐问题
 */
public class GPTRecommendQA implements RecommendQAService {

    private static final String RECOMMEND_QA_PROMPT_NUMBER="bos_qa_2404108B7RECOM";

    private static final Logger log = LoggerFactory.getLogger(GPTRecommendQA.class);

    /**
     * Built on the first local call in callOpenAPI and reused by every instance afterward.
     */
    private static OpenApiClient openApiClient = null;

    @Override
    public List<String> generateRecoAnswer(Map<String, String> paramMap) {

        List<String> questions=new ArrayList<>();
        //获取prompt变量
        Map<String ,String> variableMap= new HashMap<>();
        // The user's question fills the user_input variable, while the answer is passed as the
        // prompt input.
        variableMap.put("user_input",paramMap.get("question"));

        long promptId=0;
        String localEnable = SystemPropertyUtils.getProptyByTenant("gpt.local.enable", String.valueOf(false));
        if (String.valueOf(Boolean.TRUE).equals(localEnable)) {
            promptId = 1925304216750928896L;
        } else {
            //通过RECOMMEND_QA_PROMPT_NUMBER获gai_prompt表（ptompt定义表）
            Map<Object, DynamicObject> promptObj = BusinessDataReader.loadFromCache("gai_prompt",
                    new QFilter[]{new QFilter("number", "=", RECOMMEND_QA_PROMPT_NUMBER)});
            // Zero or several matching prompts yield an empty list.
            if (promptObj.size() != 1) {
                return questions;
            }

            // With exactly one key, the loop assigns that key as the prompt id.
            Set<Object> fids = promptObj.keySet();
            for (Object fid : fids) {
                //获取gai_prompt表id
                promptId = (Long) fid;
            }
        }

        //没有prompt或回答为空时跳过
        String input=paramMap.get("answer");
        // A prompt id of 0 or a blank answer skips the model call and returns an empty list.
        if(promptId!=0&& StringUtils.isNotBlank(input)){
            Object[] params = new Object[] {promptId,input,variableMap};
            String llmValue;
            if(String.valueOf(Boolean.TRUE).equals(localEnable)) {
                llmValue = callOpenAPI(params);
            }else {
                Map<String, Object> result = (Map<String, Object> )DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", params);
                // A missing or false status turns errMsg into a RuntimeException thrown to the
                // caller.
                boolean status = result.get("status") != null && (Boolean)result.get("status");
                if(!status) {
                    throw new RuntimeException((String)result.get("errMsg"));
                }

                Map<String, Object> dataMap = (Map<String, Object>)result.get("data");
                llmValue=(String) dataMap.get("llmValue");
            }
            if(StringUtils.isNotBlank(llmValue)) {
                // Each line longer than two characters loses its first two characters, so "1.How
                // do I" becomes "How do I"; shorter lines are dropped.
                String[] quesStrs = llmValue.split("\n");
                for(String ques:quesStrs){
                    if(ques.length()>2){
                        questions.add(ques.substring(2));
                    }
                }
            }
            log.info("GPTRecommendQA.generateRecoAnswer questions is"+llmValue);
        }
        return questions;
    }

    private String callOpenAPI(Object[] params) {
        if(openApiClient == null) {
            openApiClient = OpenApiClient.builder().build();
        }
        // The request carries only the prompt number, input and variables, so params[0], the
        // prompt id, is not sent.
        JsonObject jsonObject = openApiClient.requestPost("/kapi/v2/gai/prompt/syncCall", toRequestJsonString(params));
        return jsonObject.getAsJsonObject("data").get("llmValue").getAsString();
    }

    private String toRequestJsonString(Object[] params) {
        Map<String ,Object> ret=new HashMap<>();
        // Builds a non-streaming request body keyed by prompt number rather than prompt id.
        ret.put("stream",false);
        ret.put("promptNumber",RECOMMEND_QA_PROMPT_NUMBER);
        ret.put("input",params[1]);
        ret.put("varParams",params[2]);
        return JsonUtil.toJSONString(ret);
    }
}
