/*
 * Holds the shared names for the retrieval tool, its parameters and properties, the entity and
 * fields it queries, the Milvus result limit, and the "prompt-" model-name prefix.
 */
package kd.bos.gptas.agent;

public interface AssistantConstants {
    /**
     * 字符串常量 - 工具和配置相关
     */
    String ASSISTANT_RETRIEVAL_TOOL = "retrieval";
    String ASSISTANT_INDEX_METHOD = "indexmethod";
    String ASSISTANT_KNOWLEDGE_CODES = "knowledgeCodes";
    String ASSISTANT_CORPUS_LIBS = "corpus_libs";

    /**
     * 数值常量 - 限制和默认值
     */
    int ASSISTANT_MILVUS_SEARCH_LIMIT = 5;

    /**
     * 字符串常量 - 提示符和标识符
     */
    String ASSISTANT_PROMPT_PREFIX = "prompt-";
    String ASSISTANT_INPUT = "__input__";
    String ASSISTANT_CHAT_SESSION_ID = "chatSessionId";

    /**
     * 字符串常量 - 查询和属性
     */
    String ASSISTANT_ID = "id";
    String ASSISTANT_NUMBER = "number";
}
