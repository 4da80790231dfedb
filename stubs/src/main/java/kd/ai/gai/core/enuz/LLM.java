// Stand-in: the platform AI core's models, named as gai_repo_info.index_method names a repository's embedding model.
package kd.ai.gai.core.enuz;

public enum LLM {
	AZURE_EMBEDDING_ADA_002, BAIDU_EMBEDDING_V1, KINGDEE_EMBEDDING
}
