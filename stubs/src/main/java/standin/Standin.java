// Stand-in: the host's start: the database and the in-process servers the jobs reach (on
// loopback ports from the settings), and the platform repositories' vectors, once per process.
package standin;

import standin.db.Database;
import standin.milvus.MilvusServer;

public final class Standin {
	private static boolean started;

	private Standin() {
	}

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		Database.connection();
		MilvusServer.start();
		standin.ai.AiRoutes.register();
		standin.gateway.ApiRoutes.register();
		standin.gateway.Gateway.start();
		standin.knowledge.KnowledgeApiServer.start();
		// the platform's own repositories keep their chunks' vectors in Milvus: the preset ones go into the replacement
		for (kd.bos.dataentity.entity.DynamicObject repo : kd.bos.servicehelper.QueryServiceHelper.query("gai_repo_info", "id,index_method", null)) {
			kd.ai.gai.core.service.EmbeddingServiceFactory.getExecutor(kd.ai.gai.core.enuz.LLM.valueOf(repo.getString("index_method")))
					.insert(repo.getLong("id"));
		}
	}
}
