// Stand-in: the platform AI core's Milvus executor of a model: the collection of its repositories' chunk
// vectors, M_<accountId>_<model> with fields id, vector and repoId (as the project's MilvusDao names and
// builds it, so both share it), created when absent; insert, and L2 search within repositories.
package kd.ai.gai.core.service.milvus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import kd.ai.gai.core.enuz.LLM;
import kd.bos.context.RequestContext;
import standin.ai.AiccService;

public class MilvusService {
	private final LLM llm;

	private MilvusService(LLM llm) {
		this.llm = llm;
	}

	public static MilvusService getExecutor(LLM llm) {
		return new MilvusService(llm);
	}

	public String getCollectionName() {
		return "M_" + RequestContext.get().getAccountId() + "_" + llm.name();
	}

	public int getDimension() {
		return AiccService.dimension(llm.name());
	}

	private MilvusServiceClient client() {
		MilvusServiceClient c = MilvusClientFactory.getClient();
		String name = getCollectionName();
		if (!Boolean.TRUE.equals(check(c.hasCollection(HasCollectionParam.newBuilder().withCollectionName(name).build())))) {
			check(c.createCollection(CreateCollectionParam.newBuilder().withCollectionName(name).withShardsNum(2)
					.addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.Int64).withPrimaryKey(true).withAutoID(false).build())
					.addFieldType(FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector).withDimension(getDimension()).build())
					.addFieldType(FieldType.newBuilder().withName("repoId").withDataType(DataType.Int64).build()).build()));
			check(c.createIndex(CreateIndexParam.newBuilder().withCollectionName(name).withFieldName("vector")
					.withIndexType(IndexType.IVF_FLAT).withMetricType(MetricType.L2).withExtraParam("{\"nlist\":" + getDimension() + "}").withSyncMode(false).build()));
			check(c.loadCollection(LoadCollectionParam.newBuilder().withCollectionName(name).build()));
		}
		return c;
	}

	private static <T> T check(R<T> r) {
		if (r.getStatus() != R.Status.Success.getCode()) {
			throw new IllegalStateException(r.getMessage());
		}
		return r.getData();
	}

	public void insert(List<Long> ids, List<Long> repoIds, List<List<Float>> vectors) {
		check(client().insert(InsertParam.newBuilder().withCollectionName(getCollectionName()).withFields(Arrays.asList(
				new InsertParam.Field("id", ids), new InsertParam.Field("repoId", repoIds), new InsertParam.Field("vector", vectors))).build()));
	}

	/** The top nearest rows of the repositories: ids and L2 distances. */
	public SearchResults search(List<Long> repoIds, List<Float> vector, int top) {
		List<String> expr = new ArrayList<>();
		for (Long id : repoIds) {
			expr.add("repoId == " + id);
		}
		return check(client().search(SearchParam.newBuilder().withCollectionName(getCollectionName()).withMetricType(MetricType.L2)
				.withVectorFieldName("vector").withVectors(Collections.singletonList(vector)).withTopK(top)
				.withExpr(String.join(" or ", expr)).withParams("{\"nprobe\":10}").build()));
	}
}
