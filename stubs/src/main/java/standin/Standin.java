// Stand-in: the host's start: the database and the in-process servers the jobs reach (on
// loopback ports from the settings), each started once per process.
package standin;

import standin.db.Database;
import standin.milvus.MilvusServer;

public final class Standin {
	private Standin() {
	}

	public static synchronized void start() {
		Database.connection();
		MilvusServer.start();
		standin.ai.AiRoutes.register();
		standin.gateway.ApiRoutes.register();
		standin.gateway.Gateway.start();
		standin.knowledge.KnowledgeApiServer.start();
	}
}
