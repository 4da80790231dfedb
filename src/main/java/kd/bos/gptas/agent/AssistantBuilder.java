/*
 * Builds an Assistant agent from stored assistant data. The first enabled skill is loaded as a
 * sub-agent whose llm is set to "prompt-" plus the assistant's prompt id. That skill agent is
 * registered as a tool. The built-in retrieval tool searches Milvus over the assistant's knowledge
 * libraries and returns the hits as JSON. The instance field assistantModel is set by
 * loadAssistantModel and read by loadSkillModel, so the assistant must be loaded before any skill.
 * create uses a fresh builder per assistant, so this state is never shared between assistants.
 */
package kd.bos.gptas.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.agent.dao.AssistantDao;
import kd.bos.gptas.agent.dao.AssistantDaoImpl;
import kd.bos.gptas.agent.pojo.AssistantModel;
import kd.bos.gptas.agent.pojo.SkillModel;
import kd.bos.gptas.autoact.agent.AgentBuilder;
import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.agent.reflect.AgentScanner;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.memory.EmptyChatMemory;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.km.pojo.CorpusLibs;
import kd.bos.gptas.km.service.SkillService;
import kd.bos.gptas.km.service.SkillServiceImpl;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class AssistantBuilder implements AssistantConstants {
    /**
     * 智能助手-调用接口类
     */
    @Agent(defaultTool = ASSISTANT_RETRIEVAL_TOOL)
    public interface Assistant {

        /**
         * Hands the input to the agent runtime and casts the result to a MessageStream.
         */
        default MessageStream call(String userInput) {
            return (MessageStream) Agents.callAgent(this, userInput);
        }

        /**
         * The parameter names knowledgeCodes and chatSessionId match the property keys that
         * configureAgentContext stores on this tool.
         */
        @kd.bos.gptas.autoact.def.Tool(name = ASSISTANT_RETRIEVAL_TOOL)
        default String retrieval(@P(ASSISTANT_KNOWLEDGE_CODES) List<String> knowledgeCodes,
                                 @P(ASSISTANT_INPUT) String message, @P(ASSISTANT_CHAT_SESSION_ID) String chatSessionId) {
            List<Map<String, String>> results = MilvusSearcher.searchMilvus(knowledgeCodes, message, chatSessionId);
            return JSON.toJSONString(results);
        }
    }

    /**
     * knowledge检索实现类
     */
    private static class MilvusSearcher {
        /**
         * 步骤 1: knowledge检索
         */
        public static List<Map<String, String>> searchMilvus(List<String> knowledgeCodes, String message,
                                                             String chatSessionId) {
            // Returns an empty list before any lookup when there are no knowledge codes.
            if (CollectionUtils.isEmpty(knowledgeCodes)) {
                return new ArrayList<>(0);
            }
            Map<Object, DynamicObject> corpusLibs = fetchCorpusLibs(knowledgeCodes);
            Map<String, List<Long>> indexMethodGroups = groupCorpusByIndexMethod(corpusLibs);
            // Each index-method group is searched separately, and the chunks are merged into one
            // list before being converted into prompt entries.
            List<Chunk> allChunks = indexMethodGroups.entrySet().stream()
                    .flatMap(entry -> {
                        String indexMethod = entry.getKey();
                        List<Long> corpusIds = entry.getValue();
                        return searchMilvusChunks(indexMethod, corpusIds, message, chatSessionId).stream();
                    })
                    .collect(Collectors.toList());
            return QAUtil.createKMPromptList(allChunks,false);
        }

        /**
         * 步骤 2: 获取知识库
         */
        private static Map<Object, DynamicObject> fetchCorpusLibs(List<String> knowledgeCodes) {
            QFilter qFilter = new QFilter(ASSISTANT_NUMBER, "in", knowledgeCodes);
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(ASSISTANT_CORPUS_LIBS);
            Map<Object, DynamicObject> corpusLibs = BusinessDataReader
                    .loadFromCache(type, new QFilter[]{qFilter});
            // Throws only when no library matches at all. If some of the codes match, the search
            // goes on with those libraries.
            if (MapUtils.isEmpty(corpusLibs)) {
                throw new RuntimeException(ASSISTANT_CORPUS_LIBS + " not found for: " + knowledgeCodes);
            }
            return corpusLibs;
        }

        /**
         * 步骤 3: 根据向量方式对知识库进行分组
         */
        private static Map<String, List<Long>> groupCorpusByIndexMethod(Map<Object, DynamicObject> corpusLibs) {
            // Groups library ids by their index method. For example, A(x, 1), B(x, 2) and C(y, 3)
            // give {x: [1, 2], y: [3]}.
            return corpusLibs.values().stream()
                    .collect(Collectors.groupingBy(
                            corpus -> corpus.getString(ASSISTANT_INDEX_METHOD),
                            Collectors.mapping(corpus -> corpus.getLong(ASSISTANT_ID), Collectors.toList())
                    ));
        }

        /**
         * 步骤 4: 根据段落检索km信息
         */
        private static List<Chunk> searchMilvusChunks(String indexMethod,
                                                      List<Long> corpusIds,
                                                      String message,
                                                      String chatSessionId) {
            // Opens one DAO per index method and closes it after the search. Each group returns at
            // most ASSISTANT_MILVUS_SEARCH_LIMIT (5) chunks, so two groups can give up to 10.
            try (MilvusDao milvusDao = MilvusDao.createByKM(indexMethod)) {
                return milvusDao.searchByChunks(corpusIds, new ArrayList<>(1), message, ASSISTANT_MILVUS_SEARCH_LIMIT);
            } catch (Exception e) {
                // Any search or close failure is rethrown unchecked, which aborts the whole
                // retrieval.
                throw new RuntimeException("Error searching Milvus chunks", e);
            }
        }
    }

    private AssistantDao assistantDao = new AssistantDaoImpl();
    private SkillService skillService = new SkillServiceImpl();
    /**
     * Set by loadAssistantModel and read by loadSkillModel, including its later calls through
     * externalToolBuilder.
     */
    private AssistantModel assistantModel;

    /**
     * 创建assistant
     */
    public static Assistant create(String assistantNumber, String chatSessionId) {
        // A new builder per call keeps each assistant's model separate.
        return new AssistantBuilder().build(assistantNumber, chatSessionId);
    }

    /**
     * 构建assistant
     */
    private Assistant build(String assistantNumber, String chatSessionId){
        // 步骤 1: 根据assistant标识加载assistant
        loadAssistantModel(assistantNumber);

        // 步骤 2: 加载assistant下的skill
        Object skillInfo = loadSkillModel(getSkillNumber(assistantModel))
                .orElseThrow(() -> new RuntimeException("Skill not found"));

        // 步骤 3: 提取知识库相关信息
        List<String> knowledgeCodes = getKnowledgeCodes(assistantModel);

        // 步骤 4: 构建assistant agent，并将skill作为工具
        AgentBuilder<Assistant> assistantBuilder = Agents.builder(Assistant.class);
        // Passes loadSkillModel to the builder as its external tool builder. It returns an empty
        // Optional for skill numbers that do not exist.
        assistantBuilder.externalToolBuilder(this::loadSkillModel);
        // Registers the loaded skill agent as a tool of the assistant.
        assistantBuilder.agentAsTool(skillInfo);
        Assistant assistantAgent = assistantBuilder.build();

        // 步骤 5: 配置Agent上下文
        configureAgentContext(assistantAgent, skillInfo, knowledgeCodes, chatSessionId);
        return assistantAgent;
    }

    /**
     * 步骤 1: 加载assistant
     */
    private void loadAssistantModel(String assistantNumber) {
        // A null search result and a result without an id both end in the same not-found
        // exception.
        assistantModel = Optional.ofNullable(assistantDao.search(assistantNumber))
                .filter(assistant -> assistant.getId() != null)
                .orElseThrow(() -> new RuntimeException("Assistant not found: " + assistantNumber));
    }

    /**
     * 步骤 3: 获取assistant关联的知识库
     */
    private List<String> getKnowledgeCodes(AssistantModel assistant) {
        // With no libraries, this gives an empty code list, so retrieval returns no results.
        return Optional.ofNullable(assistant.getLibs())
                .filter(CollectionUtils::isNotEmpty)
                .map(libs -> libs.stream()
                        .map(CorpusLibs::getNumber)
                        .collect(Collectors.toList()))
                .orElseGet(() -> new ArrayList<>(1));
    }

    /**
     * 步骤 2: 加载skill信息
     */
    private Optional<Object> loadSkillModel(String skillName) {
        SkillModel skill = skillService.getSkillByNum(skillName);
        // An unknown skill comes back without an id and gives an empty Optional, so the caller
        // reports it or looks elsewhere.
        if (skill.getId() == null) {
            return Optional.empty();
        }
        JSONObject skillJson = parseSkillJson(skill);
        // Overwrites any llm value in the skill JSON. For example, prompt id 42 becomes
        // "prompt-42", the form that AiChatModelFactory.findPromptId parses back to 42.
        skillJson.put("llm", ASSISTANT_PROMPT_PREFIX + assistantModel.getPromptId());
        Class<?> skillClass = AgentScanner.getAgentReflectInfo(skill.getApi()).getAgentClass();
        // Nested skill agents get the same resolver, so every skill they reference is loaded the
        // same way.
        return Optional.of(Agents.builder(skillClass)
                .externalToolBuilder(this::loadSkillModel)
                .refine(skillJson)
                .build());
    }

    /**
     * 步骤 2: 获取skill的JSON格式
     */
    private JSONObject parseSkillJson(SkillModel skill) {
        try {
            return JSON.parseObject(skill.getInputContent());
        } catch (Exception e) {
            // Wraps a parse failure and includes the raw content, so a bad skill definition fails
            // the build.
            throw new RuntimeException("Invalid JSON format in skill: " + skill.getInputContent(), e);
        }
    }

    /**
     * 步骤 2: 根据assistant获取skill
     */
    private String getSkillNumber(AssistantModel assistant) {
        // Only the first enabled skill is used. No enabled skills is an error, not an assistant
        // without a skill.
        return Optional.ofNullable(assistant.getEnabledSkills())
                .filter(CollectionUtils::isNotEmpty)
                .map(skills -> skills.get(0).getNumber())
                .orElseThrow(() -> new RuntimeException("No enabled skills for assistant: " + assistant.getName()));
    }

    /**
     * 步骤 5: 配置Agent上下文
     */
    private void configureAgentContext(Assistant assistantAgent, Object skillInfo,
                                       List<String> knowledgeCodes, String chatSessionId) {
        if (StringUtils.isBlank(chatSessionId)) {
            // A blank session id is replaced with a newly generated one, so the retrieval tool
            // always carries a session id.
            chatSessionId = ID.genStringId();
        }
        AgentContext agentContext = Agents.getAgentContext(assistantAgent);
        // 设置knowledge工具
        Tool retrievalTool = agentContext.getTool(ASSISTANT_RETRIEVAL_TOOL);
        retrievalTool.getProperties().put(ASSISTANT_KNOWLEDGE_CODES, knowledgeCodes);
        retrievalTool.getProperties().put(ASSISTANT_CHAT_SESSION_ID, chatSessionId);
        String skillName = Agents.getAgentContext(skillInfo).getAgent().getName();
        // Lists the skill agent's name as an after-action tool of retrieval.
        retrievalTool.getAfterActionTools().add(skillName);

        // 设置空的聊天记忆
        agentContext.setMemory(EmptyChatMemory.INSTANCE);
    }
}
