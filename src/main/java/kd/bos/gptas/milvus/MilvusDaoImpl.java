/*
 * Stores and searches text-chunk embeddings in a Milvus collection kept per account and embedding
 * model. The constructor picks a Config by model name, connects lazily through getClient, creates
 * the collection and its IVF_FLAT index only when the collection is absent, and then loads it.
 * getVectors turns text into vectors by calling the AI service (or an OpenAPI endpoint in local
 * mode), retrying once, and parsing the reply with the model's Config; insert, batchInsert and the
 * text searches call it when a vector is missing. Searches, queries and deletes build Milvus
 * boolean expressions from repository and chunk ids and map the results back into Chunk objects.
 * The client is held per instance, while a static distributed cache records recent embedding
 * failures across instances.
 */
package kd.bos.gptas.milvus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.JsonObject;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.QueryResults;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.QueryParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.QueryResultsWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.CollectionUtils;

class MilvusDaoImpl implements MilvusDao {

	private static final Log log = LogFactory.getLog(MilvusDaoImpl.class);
	/**
	 * Upper bound on topK for every search; larger requested values are clamped to it.
	 */
	private static final int MAX_TOP = 200;
	/**
	 * Search parameters sent unchanged with every search request.
	 */
	private static final String SEARCH_PARAM = "{\"nprobe\":10, \"offset\":0}";
	/**
	 * Created lazily by getClient, closed by close, and reset to null when the server rejects the
	 * credentials, so the next call reconnects.
	 */
	private MilvusServiceClient milvusServiceClient = null;

	/**
	 * embedding模型配置（不同的embedding模型维度不同）
	 */
	private enum Config {
		/**
		 * Reads only the first element of data, so this model always yields a single vector even
		 * for several inputs.
		 */
		AZURE_EMBEDDING_ADA_002(1536,"AZURE_EMBEDDING_ADA_002","repo file chunk aure 1536 dimension vector."){
			@Override
			public List<List<Float>> getVector(final String content) {
				List<Object> list = (List<Object>) JSONPath.read(content,"$.data[0].embedding",List.class);
				return Collections.singletonList(
						JSON.parseObject(JSON.toJSONString(list),
								new TypeReference<List<Float>>(){}));
			}
		},
		/**
		 * Rejects a reply that has no usage key, passing the raw reply text into the error, and
		 * otherwise returns one vector per data element in reply order.
		 */
		BAIDU_EMBEDDING_V1(384,"BAIDU_EMBEDDING_V1","repo file chunk baidu 384 dimension vector."){
			@Override
			public List<List<Float>> getVector(String content) {
				JSONObject contentJson = JSON.parseObject(content);
				if (!contentJson.containsKey("usage")) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("embedding 调用错误%s", "MilvusDaoImpl_0",
									"bos-devportal-gptas", new Object[0]),
							content));
				}
				JSONArray jsonArray = contentJson.getJSONArray("data");
				List<List<Float>> vectorList = new ArrayList<>(384);
				for(int i = 0; i<jsonArray.size();i++){
					String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
					List<Float> vectors = JSON.parseObject(embeddingString,
							new TypeReference<List<Float>>(){});
					vectorList.add(vectors);
				}
				return vectorList;
			}
		},
		/**
		 * Same parsing as the Baidu constant without the usage check: one vector per data element,
		 * in order.
		 */
		KINGDEE_EMBEDDING(768,"KINGDEE_EMBEDDING","repo file chunk aure 768 dimension vector. "){
			@Override
			public List<List<Float>> getVector(String content) {
				JSONObject contentJson = JSON.parseObject(content);
				JSONArray jsonArray = contentJson.getJSONArray("data");
				List<List<Float>> vectorList = new ArrayList<>(768);
				for(int i = 0; i<jsonArray.size();i++){
					String embeddingString = jsonArray.getJSONObject(i).getString("embedding");
					List<Float> vectors = JSON.parseObject(embeddingString,
							new TypeReference<List<Float>>(){});
					vectorList.add(vectors);
				}
				return vectorList;
			}
		};

		/**
		 * Must match the vector field dimension of the collection; insert rejects vectors of any
		 * other length.
		 */
		private final int dimension;
		/**
		 * Used both as the service method name sent to the embedding service and as part of the
		 * collection name and the error cache key.
		 */
		private final String indexMethod;
		private final String desc;

		Config(int dimension,String indexMethod, String desc){
			this.dimension = dimension;
			this.indexMethod = indexMethod;
			this.desc = desc;
		}

		/**
		 * Parses the raw embedding reply text into one float list per input text.
		 */
		abstract List<List<Float>> getVector(String content);
	};

	/**
	 * Chosen once in the constructor and fixed for the instance's lifetime.
	 */
	private final Config config;

	/**
	 * Config.valueOf throws IllegalArgumentException for a name that is not a constant, so an
	 * unknown model fails before any connection is made; init then connects and prepares the
	 * collection.
	 */
	public MilvusDaoImpl(String indexMethod){
		this.config = Config.valueOf(indexMethod);
		init();
	}

	/**
	 * Only closes a client that was actually created, so closing an unused instance is a no-op.
	 */
	@Override
	public void close() throws Exception {
		if (milvusServiceClient != null) {
			milvusServiceClient.close();
		}
	}

	/**
	 * Duplicate chunk ids collapse into one entry of the returned set.
	 */
	protected Set<Long> getSubmitIdSet(List<Chunk> chunkList) {
		return new HashSet<>(chunkList.stream().map(chunk -> chunk.getId()).collect(Collectors.toList()));
	}

	/**
	 * Uses L2 distance, the same metric the search method requests; nlist is set to the model's
	 * dimension, for example 1536 for AZURE_EMBEDDING_ADA_002.
	 */
	private void createIndex(){
		CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
				.withCollectionName(getCollectionName())
				.withFieldName("vector")
				.withIndexType(IndexType.IVF_FLAT)
				.withMetricType(MetricType.L2)
				.withExtraParam(getDimensionParam())
				.withSyncMode(Boolean.FALSE)
				.build();
		doCreateIndex(createIndexParam);
	}

	private String getCollectionName(){ // 由账套和indexMethod共同决定
		return String.format("M_%s_%s",RequestContext.get()
				.getAccountId(),config.indexMethod);
	}

	/**
	 * Supplies the vector field width when the collection is created and the expected length
	 * checked by insert.
	 */
	private int getDimension(){
		return config.dimension;
	}
	private String getDimensionParam(){
		return String.format("{\"nlist\":%s}",getDimension());
	}

	/**
	 * Shared by all instances and built on the first local-mode call.
	 */
	private static OpenApiClient openApiClient;

	/**
	 * Shared across instances and nodes; it holds the per-account, per-model timestamp of the last
	 * embedding failure that survived a retry.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

	@Override
	public List<Chunk> search(List<Long> repoIdList, String text) {
		return search(repoIdList, text, 5);
	}

	/**
	 * Embeds the query text into one vector, then filters by repository only.
	 */
	@Override
	public List<Chunk> search(List<Long> repoIdList, String text, int top) {
		List<List<Float>> vectorList = getVectors(Collections.singletonList(text));
		return searchIds(vectorList.get(0), repoIdList, top);
	}

	/**
	 * Like search, but adds a chunk id filter to the repository filter before mapping the results.
	 */
	@Override
	public List<Chunk> searchByChunks(List<Long> repoIdList, List<Long> chunkIdList, String text, int top) {
		List<List<Float>> vectorList = getVectors(Collections.singletonList(text));
		SearchResults results = search(vectorList.get(0), repoIdList, chunkIdList, top);
		return toChunkList(results);
	}

	/**
	 * 本地调试:用OpenAPI去发http请求
	 * 当配置了gpt.local.enable=true时,embedding走此方式
	 * @return 结果map
	 */
	private Map<String, String> callOpenAPI(String indexMethod,String params) {
		if (null == openApiClient) {
			openApiClient = OpenApiClient.builder().build();
		}

		Map<String, String> apiParams = new HashMap<>(16);
		apiParams.put("indexmethod", indexMethod);
		apiParams.put("text", params);
		JsonObject jsonObject = openApiClient.requestPost(
				"/kapi/v2/kdtest/aicc/gptas_synccall",
				SerializationUtils.toJsonString(apiParams));

		Map<String, String> map = new HashMap<>(16);
		JsonObject data = jsonObject.getAsJsonObject("data").getAsJsonObject("result");

		for (String key : data.keySet()) {
			map.put(key, data.get(key).getAsString());
		}

		return map;
	}

	/**
	 * All texts are sent in one request under the input key, and the reply is parsed by the
	 * current model's Config.
	 */
	private List<List<Float>> getVectors(List<String> chunkTextList) {
		Map<String, Object> paramMap = new HashMap();
		paramMap.put("input",chunkTextList);

		String userName = RequestContext.get().getUserName();
		long start = System.currentTimeMillis();
		Map<String, String> contextMap = new HashMap();
		contextMap.put("stream", "false");

		log.info("用户{}开始调用embedding{} ", userName, "syncService", JSON.toJSON(paramMap));

		Map<String, String> result = callAICCService(paramMap,contextMap);

		log.info("{} {} {} {}", userName, "syncService", JSON.toJSON(result), System.currentTimeMillis() - start);

		// 开始重试机制
		String errMessage = result.get("message");
		String errorCode = result.get("errorCode");
		// A missing errorCode is also not "0", so it counts as a failure.
		if (!"0".equals(errorCode)) {
			// A recent failure recorded in the cache makes later calls fail at once, without a
			// retry, until the entry expires.
			String lastError = cache.get(getErrorTimeStampKey());
			if (lastError != null) {
				throwEmbeddingException(errorCode,errMessage);
			}
			// Exactly one retry; the message and code from the retry replace the first ones.
			result = callAICCService(paramMap,contextMap);
			errMessage = result.get("message");
			errorCode = result.get("errorCode");
			if (!"0".equals(errorCode)) {
				// Records the failure with a timeout of 180 so that, during that window, callers
				// skip the retry and fail fast.
				cache.put(getErrorTimeStampKey(), String.valueOf(System.currentTimeMillis()), 180);
				throwEmbeddingException(errorCode,errMessage);
			}
		}
		String content = result.get("result");
		return config.getVector(content);
	}

	/**
	 * Always throws; callers rely on it to end the method.
	 */
	private void throwEmbeddingException(String errorCode, String errMessage) {
		throw new KDBizException(String.format(
				ResManager.loadKDString("embedding调用出错%1$s):%2$s", "MilvusDaoImpl_1",
						"bos-devportal-gptas", new Object[0]),
				errorCode, errMessage));
	}

	/**
	 * Scoped by account and model, for example "<acct>.KINGDEE_EMBEDDING.errortimestamp", so a
	 * failure of one model does not block the others.
	 */
	private String getErrorTimeStampKey() {
		return CacheKeyUtil.getAcctId() + "." + config.indexMethod + ".errortimestamp";
	}

	/**
	 * The returned map is read by getVectors for the keys errorCode, message and result.
	 */
	private Map<String, String> callAICCService(Map<String,Object> paramMap, Map<String,String> contextMap) {
		// Only the exact string "true" selects local mode; an unset property falls back to
		// "false".
		String localEnable = SystemPropertyUtils.getProptyByTenant("gpt.local.enable", String.valueOf(Boolean.FALSE));
		Map<String, String> result;
		if (String.valueOf(Boolean.TRUE).equals(localEnable)) {
			result = callOpenAPI(config.indexMethod,SerializationUtils.toJsonString(paramMap));
		} else {
			// The normal path: a dispatched business service call that receives the context map,
			// the model name and the JSON-encoded input.
			result = (Map<String, String>) DispatchServiceHelper
					.invokeBizService("ai", "aicc", "AiccService", "syncService",
							new Object[]{contextMap, config.indexMethod, JSON.toJSON(paramMap).toString()});
		}
		return result;
	}

	@Override
	public List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList) {
		return searchIds(vector,repoIdList,5);
	}

	/**
	 * A failed search yields null from the private search method, which toChunkList turns into an
	 * empty list.
	 */
	@Override
	public List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList, int top) {
		SearchResults results = search(vector, repoIdList, null, top);

		return toChunkList(results);
	}

	/**
	 * Whitespace-only values count as empty.
	 */
	private boolean isEmpty(String text){
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Values that are not recognised as encrypted are returned unchanged.
	 */
	private String decode(String text){
		if(Encrypters.isEncrypted(text)){
			return Encrypters.decode(text);
		}
		return text;
	}
	/**
	 * Builds the client once per instance from tenant properties; a missing host, user or password
	 * throws before any connection attempt.
	 */
	private MilvusServiceClient getClient(){
		if (milvusServiceClient == null) {
			String tenantId = RequestContext.get().getTenantId();
			String milvusHost = SystemPropertyUtils.getProptyByTenant("milvus.host",tenantId);
			String milvusUser = SystemPropertyUtils.getProptyByTenant("milvus.user",tenantId);
			String milvusPasswd = SystemPropertyUtils.getProptyByTenant("milvus.passwd",tenantId);
			// Decryption happens before the emptiness check, so the decoded password is what gets
			// validated.
			milvusPasswd = decode(milvusPasswd);
			if(isEmpty(milvusHost) || isEmpty(milvusUser) || isEmpty(milvusPasswd)){
				String msg = ResManager.loadKDString("需要在MC中配置milvus.host,milvus.user,milvus.passwd",
						"MilvusDaoImpl_2", "bos-devportal-gptas", new Object[0]);
				throw new RuntimeException(msg);
			}
			// The port falls back to 19530 when it is not configured.
			int milvusPort = SystemPropertyUtils.getInteger(tenantId,"milvus.port",19530);

			milvusServiceClient = new MilvusServiceClient(ConnectParam.newBuilder()
					.withHost(milvusHost)
					.withPort(milvusPort) // 19530
					.withAuthorization(milvusUser,milvusPasswd)
					.withConnectTimeout(3L,TimeUnit.MINUTES)
					.build());

			// Sets a two-minute timeout on RPC calls, separate from the three-minute connect
			// timeout.
			milvusServiceClient.withTimeout(2L,TimeUnit.MINUTES);
		}
		return milvusServiceClient;
	}

	/**
	 * Fields are declared without the id key, which doCreateCollection adds itself as the primary
	 * key.
	 */
	private void init(){
		List<FieldType> fieldTypeList = new ArrayList<>();

		// VECTOR
		fieldTypeList.add(
				FieldType.newBuilder()
						.withName("vector")
						.withDataType(DataType.FloatVector)
						.withDimension(getDimension()) // vec的规格
						.withAutoID(false)
						.build());

		fieldTypeList.add(
				FieldType.newBuilder()
						.withName("repoId")
						.withDataType(DataType.Int64)
						.build());

		// 新建了Collection才创建索引
		if(doCreateCollection(fieldTypeList)){
			log.info("collectionName:{} milvus createIndex start",
					getCollectionName());
			createIndex();

			log.info("collectionName:{} milvus createIndex end",
					getCollectionName());
		}
		log.info("collectionName:{} milvus doLoadCollection start",
				getCollectionName());
		// Loading runs whether or not the collection was just created, so an existing collection
		// is also loaded on each construction.
		doLoadCollection();
		log.info("collectionName:{} milvus doLoadCollection end",
				getCollectionName());
	}
	/**
	 * The index result is only logged; a failed index creation does not stop initialisation.
	 */
	private void doCreateIndex(CreateIndexParam requestParam){
		MilvusServiceClient milvusServiceClient = getClient();
		if(milvusServiceClient == null){
			return;
		}
		R<RpcStatus> indexResult = milvusServiceClient.createIndex(requestParam);

		log.info("{} 索引 {} 创建完成，result：{}", getCollectionName(),requestParam.getCollectionName() ,indexResult);
	}
	/**
	 * @return true 是未创建,执行过创建操作
	 */
	private boolean doCreateCollection(List<FieldType> fieldTypeList){
		log.info("milvus doCreateCollection start ");
		MilvusServiceClient milvusServiceClient = getClient();
		if(milvusServiceClient == null){
			log.info("createCollection milvus未启用");
			return false;
		}

		// 创建Collection，已存在则不处理
		log.info("milvus hasCollection start ");
		// When the call fails, getData is null and the exception message is inspected below.
		R<Boolean> result = milvusServiceClient.hasCollection(
				HasCollectionParam.newBuilder()
						.withCollectionName(getCollectionName())
						.build());

		if(result.getData() == null){
			String message = result.getException().getMessage();
			// This failure is detected only by matching words in the error message. The client is
			// closed and dropped from the field, so a later call connects again.
			if(message.contains("username") || message.contains("password") || message.contains("correct")){
				log.info("createCollection milvus账号密码不对!!!!!!!");
				milvusServiceClient.close();
				this.milvusServiceClient = null;
				return false;
			}
		}

		log.info("milvus hasCollection end result:{} ", result);
		// A null result whose message does not match the credential words reaches this check as
		// not TRUE and so falls through to creation.
		if(result.getData() == Boolean.TRUE){
			log.info("{} collection 已经存在，不再重复创建", getCollectionName());
			return false;
		}
		CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder()
				.withCollectionName(getCollectionName())
				.withDescription(getCollectionDescription())
				.withShardsNum(2)
				;

		// The primary key is added first with user-supplied ids, so insert and batchInsert must
		// supply the id column.
		builder.addFieldType(FieldType.newBuilder()
				.withName("id")
				.withDataType(DataType.Int64)
				.withPrimaryKey(true)
				.withAutoID(false)
				.build());
		// Skips any field named id so that the primary key is not declared twice.
		for(FieldType fieldType : fieldTypeList){
			if(!fieldType.getName().equals("id")){
				builder.addFieldType(fieldType); // 已经添加的不用再添加了
			}
		}

		CreateCollectionParam createCollectionParam = builder.build();

		log.info("{} 创建 开始",getCollectionName());
		R<RpcStatus> createResult = milvusServiceClient.createCollection(createCollectionParam);
		log.info("{} 创建完成，result：{}",getCollectionName(),createResult);

		// Compares status codes, so true means the server reported success for the creation.
		return createResult.getStatus() == R.Status.Success.getCode();
	}

	private String getCollectionDescription(){
		return config.desc;
	}

	/**
	 * 加载Collection到内存
	 */
	private void doLoadCollection(){
		MilvusServiceClient milvusServiceClient = getClient();
		if(milvusServiceClient == null){
			log.error("loadCollection {} milvusServiceClient 创建失败",getCollectionName());
			return;
		}
		R<RpcStatus> loadResult = milvusServiceClient.loadCollection(
				LoadCollectionParam
						.newBuilder()
						.withCollectionName(getCollectionName())
						.build());

		log.info("loadCollection {} result {}",getCollectionName(), loadResult);
	}

	@Override
	public boolean insert(final Chunk chunk) {
		// 没有向量时先取embedding
		if(chunk.getVector().isEmpty()) {
			List<List<Float>> vectors = getVectors(Collections.singletonList(chunk.getChunk()));
			chunk.setVector(vectors.get(0));
		}
		// After the embedding step the vector must match the model's dimension, e.g. exactly 768
		// floats for KINGDEE_EMBEDDING; any other length throws with the actual size.
		if(chunk.getVector() != null && chunk.getVector().size() == getDimension()) {
			// Each column holds one value, because Milvus inserts are column-wise.
			List<Long> idList = new ArrayList<>();

			List<Long> repoIdList = new ArrayList<>();

			List<List<Float>> vectorListList = new ArrayList<>();

			idList.add(chunk.getId());
			repoIdList.add(chunk.getRepositoryId());
			vectorListList.add(chunk.getVector());

			// 使用和初始化一样的Field
			List<InsertParam.Field> fieldList = new ArrayList<>();
			fieldList.add(new InsertParam.Field("id", idList));
			fieldList.add(new InsertParam.Field("repoId", repoIdList));
			fieldList.add(new InsertParam.Field("vector", vectorListList));
			InsertParam insertParam = InsertParam.newBuilder()
					.withCollectionName(getCollectionName())
					.withFields(fieldList)
					.build();
			R<MutationResult> insertResult = getClient().insert(insertParam);

			log.info("milvus batch insert {}", insertResult);

			// Returns true when the insert status is Success, and false otherwise.
			return insertResult.getStatus() == R.Status.Success.getCode();
		}
		else{
			throw new KDBizException(String.format(
					ResManager.loadKDString("向量size不对%s", "MilvusDaoImpl_3", "bos-devportal-gptas",
							new Object[0]),
					chunk.getVector().size()));
		}
	}

	/**
	 * Per-chunk embedding failures are recorded on the chunk and that chunk is skipped, so one bad
	 * text does not stop the batch; vector length is not checked here.
	 */
	@Override
	public List<Chunk> batchInsert(final List<Chunk> chunkList) {
		// An empty or null list throws instead of returning.
		if (chunkList == null || chunkList.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("分段为空，可能是空文件",
					"MilvusDaoImpl_4", "bos-devportal-gptas", new Object[0]));
		}
		int size = chunkList.size();
		List<Long> idList = new ArrayList<>(size);
		List<Long> repoIdList = new ArrayList<>(size);
		List<List<Float>> vectorListList = new ArrayList<>(size);

		// The three columns are appended together only after embedding succeeds, which keeps id,
		// repoId and vector aligned by position.
		for(Chunk chunk:chunkList){
			try {
				if(chunk.getVector().isEmpty()){
					List<List<Float>> vectors = getVectors(Collections.singletonList(chunk.getChunk()));
					chunk.setVector(vectors.get(0));
				}
				vectorListList.add(chunk.getVector());
				idList.add(chunk.getId());
				repoIdList.add(chunk.getRepositoryId());
			}catch(KDException ex){
				chunk.setFailMsg(ex.getMessage());
			}
		}
		// When every chunk failed to embed, no insert is sent and the chunks are returned with
		// their messages.
		if (idList.isEmpty()) {
			return chunkList;
		}
		// 使用和初始化一样的Field
		List<InsertParam.Field> fieldList = new ArrayList<>();
		fieldList.add(new InsertParam.Field("id", idList));
		fieldList.add(new InsertParam.Field("repoId", repoIdList));
		fieldList.add(new InsertParam.Field("vector", vectorListList));
		InsertParam insertParam = InsertParam.newBuilder()
				.withCollectionName(getCollectionName())
				.withFields(fieldList)
				.build();
		R<MutationResult> insertResult = getClient().insert(insertParam);
		log.info("milvus batch insert {}", insertResult);
		// On a failed insert, every chunk that has no message yet gets the server message, while
		// earlier embedding errors are kept.
		if(insertResult.getStatus() != R.Status.Success.getCode()){
			for(Chunk chunk:chunkList){
				if(chunk.getFailMsg() == null){
					chunk.setFailMsg(insertResult.getMessage());
				}
			}
		}
		// Returns the same list it was given; callers tell success from failure through each
		// chunk's failMsg.
		return chunkList;
	}
	/**
	 * Hands the chunks and callback to a MilvusInsertThread bound to this DAO and task id, and
	 * returns its result.
	 */
	@Override
	public boolean batchInsertAsync(String taskId, List<Chunk> chunkList, Consumer<List<Chunk>> resultCallBack){
		MilvusInsertThread milvusInsertThread = new MilvusInsertThread(this,taskId);
		return milvusInsertThread.addChunkListAndStartThread(chunkList,resultCallBack);
	}

	/**
	 * Only the id and score are filled; repository id, text and vector are left unset.
	 */
	private List<Chunk> toChunkList(final SearchResults results) {
		if (results != null) {
			List<Long> idList = results.getResults().getIds().getIntId().getDataList();
			if (idList.isEmpty()) {
				return Collections.emptyList();
			} else {
				List<Chunk> chunkList = new ArrayList<>(idList.size());
				int i = 0;
				for (Long id : idList) {
					Chunk chunk = new Chunk();
					chunk.setId(id);
					// Scores are read by the same position as the ids, so the i-th score belongs
					// to the i-th id.
					chunk.setScores(results.getResults().getScores(i++));
					chunkList.add(chunk);
				}
				return chunkList;
			}
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Builds an equality chain, e.g. field repoId with [1, 2] gives "repoId == 1 or repoId == 2";
	 * a null or empty list gives "".
	 */
	private String orJoin(String field, List<?> list){
		if(list == null || list.isEmpty()){
			return "";
		}
		StringBuilder exprBuilder = new StringBuilder();
		String or = " or ";
		for(Object value : list){
			exprBuilder.append(field).append(" == ").append(value).append(or);
		}
		// Drops the trailing " or " left after the last value.
		exprBuilder.delete(exprBuilder.length() - or.length(),exprBuilder.length());
		return exprBuilder.toString();
	}

	private SearchResults search(List<Float> vector, List<Long> repoIdList, List<Long> chunkIdList, int top){

		log.info("milvus search params,top:{}, repoIdList:{}",top, JSON.toJSONString(repoIdList));
		// Zero becomes 1 and large values are clamped, e.g. 0 gives 1, 5 stays 5 and 500 gives
		// 200.
		int currentTop = (top == 0) ? 1 : Math.min(top, MAX_TOP);
		log.info("milvus search params,exec top:{}", currentTop);
		List<String> searchOutputFields = Collections.singletonList("repoId");
		List<List<Float>> searchVectors = Collections.singletonList(vector);

		String exprRepoId = orJoin("repoId",repoIdList);
		String exprId = orJoin("id",chunkIdList);

		// When chunk ids are given, both filters are parenthesised and ANDed, e.g. "(repoId == 1
		// or repoId == 2) and (id == 9)". With an empty repoIdList the id filter stands alone.
		if(StringUtils.isNotBlank(exprId)){
			exprRepoId = StringUtils.isBlank(exprRepoId) ? exprId : "(" + exprRepoId + ") and (" + exprId + ")";
		}
		SearchParam searchParam = SearchParam.newBuilder()
				.withCollectionName(getCollectionName())
				.withMetricType(MetricType.L2)
				.withOutFields(searchOutputFields)
				.withTopK(currentTop)
				.withVectors(searchVectors)
				.withVectorFieldName("vector")
				.withExpr(exprRepoId)
				.withParams(SEARCH_PARAM)
				.build();

		R<SearchResults> respSearch = getClient().search(searchParam);
		if (respSearch.getStatus() == R.Status.Success.getCode()) {
			return respSearch.getData();
		} else {
			log.info("milvus search result {}",respSearch);
			return null;
		}
	}

	@Override
	public void delByIdList(List<Long> idList) {
		if(idList == null || idList.isEmpty()){
			return;
		}
		// Builds an expression such as "id in [3,7,9]" from the ids in list order.
		StringBuilder expr = new StringBuilder("id");
		expr.append(" in [");
		String idStr = idList.stream()
				.map(String::valueOf)
				.collect(Collectors.joining(","));
		expr.append(idStr);
		expr.append(']');
		DeleteParam deleteParam = DeleteParam.newBuilder()
				.withCollectionName(getCollectionName())
				.withExpr(expr.toString())
				.build();
		// The delete result is only logged; failures are not reported to the caller.
		R<MutationResult> deleteResult = getClient().delete(deleteParam);

		log.info("milvus del {} ,result {}", expr , deleteResult);
	}

	/**
	 * The repository id list must not be null, because it is streamed unconditionally into the
	 * filter.
	 */
	@Override
	public List<Chunk> query(List<Long> repoIdList, List<Long> idList, boolean fillChunk) {
		String repoIds = " repoId in ["+repoIdList.stream()
				.map(String::valueOf)
				.collect(Collectors.joining(",")) + "]";
		// Stays empty when no ids are given, leaving the repository filter alone.
		String ids = "";
		if(CollectionUtils.isNotEmpty(idList)) {
			ids = "and id in ["+idList.stream()
					.map(String::valueOf)
					.collect(Collectors.joining(",")) + "]";
		}

		List<String> outFields = new ArrayList<>(2);
		outFields.add("repoId");
		outFields.add("id");
		outFields.add("vector");
		// Strong consistency means the query sees writes made just before it; the limit is 100
		// without ids, otherwise the number of requested ids.
		QueryParam queryParam = QueryParam
				.newBuilder()
				.withCollectionName(getCollectionName())
				.withConsistencyLevel(ConsistencyLevelEnum.STRONG)
				.withExpr(repoIds + ids)
				.withOutFields(outFields)
				.withOffset(0L)
				.withLimit(CollectionUtils.isEmpty(idList)?100L:(long)idList.size())
				.build();

		R<QueryResults> resultsR = getClient().query(queryParam);

		// Unlike search, a failed query throws with the server message.
		if(resultsR.getStatus() != R.Status.Success.getCode()){
			throw new KDBizException("milvus query err:"+resultsR.getMessage());
		}

		QueryResultsWrapper resultsWrapper = new QueryResultsWrapper(resultsR.getData());
		List<?> repoIdResultList = resultsWrapper.getFieldWrapper("repoId").getFieldData();
		List<?> idResultList = resultsWrapper.getFieldWrapper("id").getFieldData();
		List<?> vectorList = resultsWrapper.getFieldWrapper("vector").getFieldData();

		// The three field columns are read by the same index, so row i combines repoId, id and
		// vector of the same entity.
		List<Chunk> chunkList = new ArrayList<>(repoIdResultList.size());
		int i = 0;
		resultsWrapper.getFieldWrapper("vector").getDim();
		for(Object repoId : repoIdResultList){
			Chunk chunk = new Chunk();
			chunk.setRepositoryId((Long)repoId);
			chunk.setId((Long) idResultList.get(i));
			chunkList.add(chunk);

				chunk.setVector((List<Float>) vectorList.get(i));

			i++;
		}
		return chunkList;
	}
}
