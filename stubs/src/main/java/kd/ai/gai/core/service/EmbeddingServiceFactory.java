// Stand-in: the platform AI core's embedding executors: a model's executor searches the platform's own
// repositories (gai_repo_info, chunks in gai_text_chunk) through the model's Milvus collection, a text by
// its vector (standin.ai.AiccService.embed); insert puts a repository's chunks into the collection.
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.milvus.response.SearchResultsWrapper;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.service.milvus.MilvusService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.ai.AiccService;

public final class EmbeddingServiceFactory {
	private EmbeddingServiceFactory() {
	}

	public static Executor getExecutor(LLM llm) {
		return new Executor(MilvusService.getExecutor(llm));
	}

	public static class Executor {
		private static final int TOP = 5;
		private final MilvusService milvus;

		Executor(MilvusService milvus) {
			this.milvus = milvus;
		}

		public List<Map<String, Object>> search(List<Long> repoIds, String text) {
			return search(repoIds, AiccService.embed(text, milvus.getDimension()));
		}

		/** The nearest chunks of the repositories: id, repoId, content and score (the L2 distance), nearest first. */
		public List<Map<String, Object>> search(List<Long> repoIds, List<Float> vector) {
			Map<Long, Float> scores = new LinkedHashMap<>();
			for (SearchResultsWrapper.IDScore s : new SearchResultsWrapper(milvus.search(repoIds, vector, TOP).getResults()).getIDScore(0)) {
				scores.put(s.getLongID(), s.getScore());
			}
			Map<Long, DynamicObject> chunks = new HashMap<>();
			if (!scores.isEmpty()) {
				for (DynamicObject c : QueryServiceHelper.query("gai_text_chunk", "id,repo,content_tag", new QFilter("id", "in", scores.keySet()).toArray())) {
					chunks.put(c.getLong("id"), c);
				}
			}
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map.Entry<Long, Float> s : scores.entrySet()) {
				DynamicObject c = chunks.get(s.getKey());
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("id", s.getKey());
				row.put("repoId", c == null ? null : c.getLong("repo"));
				row.put("content", c == null ? null : c.getString("content_tag"));
				row.put("score", s.getValue());
				rows.add(row);
			}
			return rows;
		}

		/** Puts the repository's chunks into the collection, each under its gai_text_chunk id. */
		public void insert(long repoId) {
			List<Long> ids = new ArrayList<>();
			List<Long> repoIds = new ArrayList<>();
			List<List<Float>> vectors = new ArrayList<>();
			for (DynamicObject c : QueryServiceHelper.query("gai_text_chunk", "id,content_tag", new QFilter("repo", "=", repoId).toArray())) {
				ids.add(c.getLong("id"));
				repoIds.add(repoId);
				vectors.add(AiccService.embed(c.getString("content_tag"), milvus.getDimension()));
			}
			if (!ids.isEmpty()) {
				milvus.insert(ids, repoIds, vectors);
			}
		}
	}
}
