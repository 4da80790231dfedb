// Stand-in: the platform AI core's Milvus client: one client on the settings' milvus host, port, user and password.
package kd.ai.gai.core.service.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.param.ConnectParam;
import standin.Settings;

public final class MilvusClientFactory {
	private static MilvusServiceClient client;

	private MilvusClientFactory() {
	}

	public static synchronized MilvusServiceClient getClient() {
		if (client == null) {
			client = new MilvusServiceClient(ConnectParam.newBuilder().withHost(Settings.get("milvus.host", "127.0.0.1"))
					.withPort(Settings.getInt("milvus.port", 19530))
					.withAuthorization(Settings.get("milvus.user", ""), Settings.get("milvus.passwd", "")).build());
		}
		return client;
	}
}
