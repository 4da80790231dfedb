// Stand-in: the Milvus vector database. A loopback gRPC server on milvus-sdk-java's own service
// definitions that keeps collections (Int64 and FloatVector fields) in memory and answers the RPCs
// the SDK client sends for connect, has/create/describe collection, create index, load, insert,
// delete, query and brute-force L2 search.
package standin.milvus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FloatArray;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.QueryRequest;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.VectorField;
import standin.Settings;

public final class MilvusServer extends MilvusServiceGrpc.MilvusServiceImplBase {
	private static final Status OK = Status.newBuilder().setErrorCode(ErrorCode.Success).build();
	private static final Metadata.Key<String> AUTH = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
	private static Server server;
	/**
	 * Collections and their rows live only in this map, so they are gone when the JVM stops,
	 * whereas Milvus persists them to storage.
	 */
	private final Map<String, Coll> colls = new HashMap<>();
	private long nextId = 1;

	private MilvusServer() {
	}

	/** Starts the server once per JVM on 127.0.0.1 and the port of setting milvus.port. */
	public static synchronized void start() {
		if (server != null) {
			return;
		}
		int port = Settings.getInt("milvus.port", 19530);
		try {
			server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
					.maxInboundMessageSize(64 << 20)
					.addService(ServerInterceptors.intercept(new MilvusServer(), new Auth()))
					.build().start();
		} catch (IOException e) {
			throw new IllegalStateException("Milvus stand-in cannot listen on 127.0.0.1:" + port, e);
		}
	}

	/** Checks the client's base64 "user:password" against settings milvus.user and milvus.passwd. */
	private static final class Auth implements ServerInterceptor {
		@Override
		public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
			String want = Settings.get("milvus.user", "root") + ":" + Settings.get("milvus.passwd", "Milvus");
			String got = headers.get(AUTH);
			// Milvus, with authorization off by default, ignores credentials. This stub instead
			// rejects every call whose authorization header does not decode to the configured user
			// and password.
			if (got == null || !want.equals(new String(Base64.getDecoder().decode(got), StandardCharsets.UTF_8))) {
				call.close(io.grpc.Status.UNAUTHENTICATED.withDescription(
						"auth check failure, please check username and password are correct"), new Metadata());
				return new ServerCall.Listener<Q>() {
				};
			}
			return next.startCall(call, headers);
		}
	}

	/** A failure answered as an error status. */
	private static final class Fail extends RuntimeException {
		final Status status;

		Fail(ErrorCode errorCode, int code, String reason) {
			super(reason);
			status = Status.newBuilder().setErrorCode(errorCode).setCode(code).setReason(reason).build();
		}
	}

	private static Fail bad(String reason) {
		return new Fail(ErrorCode.IllegalArgument, 1100, reason);
	}

	private static final class Coll {
		final long id;
		final CollectionSchema schema;
		final int shards;
		final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
		final Set<String> longFields = new HashSet<>();
		String pk;

		Coll(long id, CollectionSchema schema, int shards) {
			this.id = id;
			this.schema = schema;
			this.shards = shards;
			for (FieldSchema f : schema.getFieldsList()) {
				if (f.getDataType() == DataType.Int64) {
					longFields.add(f.getName());
				} else if (f.getDataType() != DataType.FloatVector || dim(f) <= 0) {
					throw bad("field " + f.getName() + ": only Int64 and FloatVector with dim are supported");
				}
				if (f.getIsPrimaryKey()) {
					// Milvus allows an autoID primary key and a VarChar one, and this stub refuses
					// both.
					if (f.getDataType() != DataType.Int64 || f.getAutoID() || pk != null) {
						throw bad("the primary key must be one Int64 field without autoID");
					}
					pk = f.getName();
				}
			}
			if (pk == null) {
				throw bad("primary key not found in schema");
			}
		}

		FieldSchema field(String name) {
			for (FieldSchema f : schema.getFieldsList()) {
				if (f.getName().equals(name)) {
					return f;
				}
			}
			throw bad("field " + name + " not exist");
		}

		static int dim(FieldSchema f) {
			for (KeyValuePair kv : f.getTypeParamsList()) {
				if ("dim".equals(kv.getKey())) {
					return Integer.parseInt(kv.getValue());
				}
			}
			return 0;
		}

		List<Map<String, Object>> match(String expr) {
			Predicate<Map<String, Object>> p = Expr.parse(expr, longFields);
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> r : rows.values()) {
				if (p.test(r)) {
					out.add(r);
				}
			}
			return out;
		}

		FieldData column(String name, List<Map<String, Object>> rs) {
			FieldSchema f = field(name);
			FieldData.Builder b = FieldData.newBuilder().setFieldName(name).setFieldId(f.getFieldID()).setType(f.getDataType());
			if (f.getDataType() == DataType.FloatVector) {
				FloatArray.Builder a = FloatArray.newBuilder();
				for (Map<String, Object> r : rs) {
					for (float x : (float[]) r.get(name)) {
						a.addData(x);
					}
				}
				return b.setVectors(VectorField.newBuilder().setDim(dim(f)).setFloatVector(a)).build();
			}
			LongArray.Builder a = LongArray.newBuilder();
			for (Map<String, Object> r : rs) {
				a.addData((Long) r.get(name));
			}
			return b.setScalars(ScalarField.newBuilder().setLongData(a)).build();
		}
	}

	private Coll coll(String name) {
		Coll c = colls.get(name);
		if (c == null) {
			throw new Fail(ErrorCode.CollectionNotExists, 100, "collection not found[collection=" + name + "]");
		}
		return c;
	}

	private static Map<String, String> params(List<KeyValuePair> kvs) {
		Map<String, String> m = new HashMap<>();
		for (KeyValuePair kv : kvs) {
			m.put(kv.getKey(), kv.getValue());
		}
		return m;
	}

	private synchronized <T> void answer(StreamObserver<T> out, Supplier<T> call, Function<Status, T> fail) {
		T r;
		try {
			r = call.get();
		} catch (Fail e) {
			r = fail.apply(e.status);
		} catch (IllegalArgumentException e) {
			r = fail.apply(bad(e.getMessage()).status);
		}
		out.onNext(r);
		out.onCompleted();
	}

	@Override
	public void connect(ConnectRequest req, StreamObserver<ConnectResponse> out) {
		answer(out, () -> ConnectResponse.newBuilder().setStatus(OK).setIdentifier(nextId++).build(),
				s -> ConnectResponse.newBuilder().setStatus(s).build());
	}

	@Override
	public void hasCollection(HasCollectionRequest req, StreamObserver<BoolResponse> out) {
		answer(out, () -> BoolResponse.newBuilder().setStatus(OK).setValue(colls.containsKey(req.getCollectionName())).build(),
				s -> BoolResponse.newBuilder().setStatus(s).build());
	}

	@Override
	public void createCollection(CreateCollectionRequest req, StreamObserver<Status> out) {
		answer(out, () -> {
			String name = req.getCollectionName();
			if (colls.containsKey(name)) {
				throw bad("collection " + name + " already exists");
			}
			CollectionSchema schema;
			try {
				schema = CollectionSchema.parseFrom(req.getSchema());
			} catch (InvalidProtocolBufferException e) {
				throw bad("schema unreadable: " + e.getMessage());
			}
			CollectionSchema.Builder b = schema.toBuilder().setName(name).clearFields();
			for (FieldSchema f : schema.getFieldsList()) {
				b.addFields(f.toBuilder().setFieldID(100 + b.getFieldsCount()));
			}
			colls.put(name, new Coll(nextId++, b.build(), req.getShardsNum()));
			return OK;
		}, s -> s);
	}

	@Override
	public void describeCollection(DescribeCollectionRequest req, StreamObserver<DescribeCollectionResponse> out) {
		answer(out, () -> {
			Coll c = coll(req.getCollectionName());
			return DescribeCollectionResponse.newBuilder().setStatus(OK).setSchema(c.schema).setCollectionID(c.id)
					.setCollectionName(req.getCollectionName()).setShardsNum(c.shards).build();
		}, s -> DescribeCollectionResponse.newBuilder().setStatus(s).build());
	}

	@Override
	public void createIndex(CreateIndexRequest req, StreamObserver<Status> out) {
		answer(out, () -> {
			// No index is built, so search below always scans every row exactly. Milvus builds the
			// requested index, which can make its results approximate.
			coll(req.getCollectionName()).field(req.getFieldName());
			return OK;
		}, s -> s);
	}

	@Override
	public void loadCollection(LoadCollectionRequest req, StreamObserver<Status> out) {
		answer(out, () -> {
			// Loading here only checks that the collection exists, so query and search also work
			// on collections that were never loaded, where Milvus refuses them.
			coll(req.getCollectionName());
			return OK;
		}, s -> s);
	}

	/** The SDK's loadCollection waits on this until the in-memory percentage is 100. */
	@Override
	public void showCollections(ShowCollectionsRequest req, StreamObserver<ShowCollectionsResponse> out) {
		answer(out, () -> {
			List<String> names = req.getCollectionNamesCount() > 0 ? req.getCollectionNamesList() : new ArrayList<>(colls.keySet());
			ShowCollectionsResponse.Builder b = ShowCollectionsResponse.newBuilder().setStatus(OK);
			for (String n : names) {
				b.addCollectionNames(n).addCollectionIds(coll(n).id).addInMemoryPercentages(100).addQueryServiceAvailable(true);
			}
			return b.build();
		}, s -> ShowCollectionsResponse.newBuilder().setStatus(s).build());
	}

	@Override
	public void insert(InsertRequest req, StreamObserver<MutationResult> out) {
		answer(out, () -> {
			Coll c = coll(req.getCollectionName());
			int n = req.getNumRows();
			List<Map<String, Object>> rs = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				rs.add(new HashMap<>());
			}
			for (FieldData fd : req.getFieldsDataList()) {
				FieldSchema f = c.field(fd.getFieldName());
				if (f.getDataType() == DataType.FloatVector) {
					int dim = Coll.dim(f);
					List<Float> data = fd.getVectors().getFloatVector().getDataList();
					if (data.size() != n * dim) {
						throw bad("the dim of field " + f.getName() + " is " + dim + ", " + data.size() + " floats for " + n + " rows");
					}
					for (int i = 0; i < n; i++) {
						float[] v = new float[dim];
						for (int j = 0; j < dim; j++) {
							v[j] = data.get(i * dim + j);
						}
						rs.get(i).put(f.getName(), v);
					}
				} else {
					List<Long> data = fd.getScalars().getLongData().getDataList();
					if (data.size() != n) {
						throw bad("field " + f.getName() + " has " + data.size() + " values for " + n + " rows");
					}
					for (int i = 0; i < n; i++) {
						rs.get(i).put(f.getName(), data.get(i));
					}
				}
			}
			MutationResult.Builder b = MutationResult.newBuilder().setStatus(OK).setInsertCnt(n).setTimestamp(System.currentTimeMillis());
			LongArray.Builder ids = LongArray.newBuilder();
			for (FieldSchema f : c.schema.getFieldsList()) {
				if (n > 0 && !rs.get(0).containsKey(f.getName())) {
					throw bad("the field " + f.getName() + " is not provided");
				}
			}
			for (int i = 0; i < n; i++) {
				Long id = (Long) rs.get(i).get(c.pk);
				// A row whose primary key is already present replaces the old one here, whereas a
				// Milvus insert keeps both rows with the repeated key.
				c.rows.remove(id);
				c.rows.put(id, rs.get(i));
				ids.addData(id);
				b.addSuccIndex(i);
			}
			return b.setIDs(IDs.newBuilder().setIntId(ids)).build();
		}, s -> MutationResult.newBuilder().setStatus(s).build());
	}

	@Override
	public void delete(DeleteRequest req, StreamObserver<MutationResult> out) {
		answer(out, () -> {
			Coll c = coll(req.getCollectionName());
			LongArray.Builder ids = LongArray.newBuilder();
			for (Map<String, Object> r : c.match(req.getExpr())) {
				Long id = (Long) r.get(c.pk);
				c.rows.remove(id);
				ids.addData(id);
			}
			return MutationResult.newBuilder().setStatus(OK).setIDs(IDs.newBuilder().setIntId(ids))
					.setDeleteCnt(ids.getDataCount()).setTimestamp(System.currentTimeMillis()).build();
		}, s -> MutationResult.newBuilder().setStatus(s).build());
	}

	@Override
	public void query(QueryRequest req, StreamObserver<QueryResults> out) {
		answer(out, () -> {
			Coll c = coll(req.getCollectionName());
			Map<String, String> ps = params(req.getQueryParamsList());
			List<Map<String, Object>> rs = c.match(req.getExpr());
			int from = (int) Math.min(rs.size(), Long.parseLong(ps.getOrDefault("offset", "0")));
			int to = (int) Math.min(rs.size(), from + Long.parseLong(ps.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE))));
			rs = rs.subList(from, to);
			List<String> fields = new ArrayList<>(req.getOutputFieldsList());
			if (!fields.contains(c.pk)) {
				fields.add(c.pk);
			}
			QueryResults.Builder b = QueryResults.newBuilder().setStatus(OK).setCollectionName(req.getCollectionName())
					.addAllOutputFields(fields);
			for (String f : fields) {
				b.addFieldsData(c.column(f, rs));
			}
			return b.build();
		}, s -> QueryResults.newBuilder().setStatus(s).build());
	}

	@Override
	public void search(SearchRequest req, StreamObserver<SearchResults> out) {
		answer(out, () -> {
			Coll c = coll(req.getCollectionName());
			Map<String, String> ps = params(req.getSearchParamsList());
			String metric = ps.getOrDefault("metric_type", "L2");
			// Milvus also supports other metrics such as IP, but only L2 is accepted here.
			if (!"L2".equalsIgnoreCase(metric)) {
				throw bad("metric type " + metric + " not supported, only L2");
			}
			FieldSchema vf = c.field(ps.get("anns_field"));
			int dim = Coll.dim(vf);
			int topK = Integer.parseInt(ps.getOrDefault("topk", "0"));
			if (topK < 1 || topK > 16384) {
				throw bad("topk [" + topK + "] is invalid, it should be in range [1, 16384]");
			}
			int offset = Integer.parseInt(ps.getOrDefault("offset", "0"));
			List<Map<String, Object>> rs = c.match(req.getDsl());
			List<ByteString> queries;
			try {
				queries = PlaceholderGroup.parseFrom(req.getPlaceholderGroup()).getPlaceholders(0).getValuesList();
			} catch (InvalidProtocolBufferException e) {
				throw bad("placeholder group unreadable: " + e.getMessage());
			}
			SearchResultData.Builder d = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK)
					.addAllOutputFields(req.getOutputFieldsList());
			LongArray.Builder ids = LongArray.newBuilder();
			List<Map<String, Object>> hits = new ArrayList<>();
			for (ByteString q : queries) {
				FloatBuffer fb = q.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
				if (fb.remaining() != dim) {
					throw bad("vector dimension mismatch, expected " + dim + ", got " + fb.remaining());
				}
				float[] qv = new float[dim];
				fb.get(qv);
				float[] dist = new float[rs.size()];
				Integer[] order = new Integer[rs.size()];
				for (int i = 0; i < rs.size(); i++) {
					float[] v = (float[]) rs.get(i).get(vf.getName());
					float s = 0;
					for (int j = 0; j < dim; j++) {
						float t = qv[j] - v[j];
						s += t * t;
					}
					dist[i] = s;
					order[i] = i;
				}
				Arrays.sort(order, (a, b) -> Float.compare(dist[a], dist[b]));
				int from = Math.min(offset, order.length);
				int to = Math.min(order.length, from + topK);
				d.addTopks(to - from);
				for (int k = from; k < to; k++) {
					Map<String, Object> r = rs.get(order[k]);
					ids.addData((Long) r.get(c.pk));
					d.addScores(dist[order[k]]);
					hits.add(r);
				}
			}
			for (String f : req.getOutputFieldsList()) {
				d.addFieldsData(c.column(f, hits));
			}
			return SearchResults.newBuilder().setStatus(OK).setResults(d.setIds(IDs.newBuilder().setIntId(ids)))
					.setCollectionName(req.getCollectionName()).build();
		}, s -> SearchResults.newBuilder().setStatus(s).build());
	}
}
