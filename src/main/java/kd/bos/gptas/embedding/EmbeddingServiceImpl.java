/*
 * Runs vector-store searches by reaching the gai core classes through reflection. In both search
 * and reSearch, the first repository id selects the repo record, whose index_method lets
 * LLMWrapper pick an LLM object. That LLM then selects an embedding service executor, whose search
 * method is invoked reflectively. reSearch first loads the stored vectors of the given chunk ids
 * from Milvus, runs one search per vector and concatenates the results. Any exception is logged
 * and rethrown as KDBizException, with InvocationTargetException unwrapped so the message comes
 * from the invoked method's own exception.
 */
package kd.bos.gptas.embedding;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.QueryResults;
import io.milvus.param.R;
import io.milvus.param.dml.QueryParam;
import io.milvus.response.QueryResultsWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.embedding.wrapper.LLMWrapper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class EmbeddingServiceImpl implements EmbeddingService {

    private static final Log logger = LogFactory.getLog(EmbeddingServiceImpl.class);

    /**
     * One wrapper per instance supplies both the LLM objects and the LLM class used to look up the
     * getExecutor methods.
     */
    private final LLMWrapper llmWrapper = new LLMWrapper();
    public EmbeddingServiceImpl(){
    }

    @Override
    public List<Map<String, Object>> search(List<Long> repoIdList, String searchText) {
        // className stays empty when the failure happens before the service is resolved, so the
        // error log then shows an empty class name.
        String className = "";
        try {
            if (repoIdList != null && !repoIdList.isEmpty()){
                // Only the first repo id decides the LLM and the executor, yet the whole id list
                // is passed on to the search.
                Long repoId = repoIdList.get(0);
                Object embeddingService = getEmbeddingService(getLLMByRepo(repoId));
                className = embeddingService.getClass().getSimpleName();
                Method searchMethod = embeddingService.getClass().getMethod("search", List.class, String.class);
                Object result = searchMethod.invoke(embeddingService, repoIdList, searchText);
                logger.info(String.format("invoke EmbeddingService class: %s , method:search end", className));
                // The JSON round trip turns the reflectively returned object into plain lists and
                // maps that fit the declared return type.
                return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), List.class);
            } else {
                // A null or empty id list also lands in the catch block and leaves as a
                // KDBizException whose message is "repId is empty.".
                throw new RuntimeException("repId is empty.");
            }
        }catch (Exception e){
            logger.error(String.format("Invoke class: %s , method: search Error! msg:%s, stack:%s"
                    , className, e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            // Reflection wraps the target method's exception; that exception's message, or its
            // class name when the message is null, becomes the error code text. For example, a
            // NullPointerException without a message yields "NullPointerException".
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e;
                Throwable t = ite.getTargetException();
                String msg = t.getMessage();
                if (msg == null) {
                    msg = t.getClass().getSimpleName();
                }
                throw new KDBizException(t, new ErrorCode("EmbeddingServiceImpl.search", msg), msg);
            } else {
                throw new KDBizException(e, new ErrorCode("EmbeddingServiceImpl.search", e.getMessage()), e.getMessage());
            }
        }
    }
    /**
     * Calls the static getExecutor of EmbeddingServiceFactory, whose parameter type is the class
     * LLMWrapper reports; the null receiver marks the call as static.
     */
    private Object getEmbeddingService(Object llm) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, ClassNotFoundException {
        Class<?> serviceClass = Class.forName("kd.ai.gai.core.service.EmbeddingServiceFactory");
        Method getExecutorMethod = serviceClass.getMethod("getExecutor", llmWrapper.getLLMClaz());
        return getExecutorMethod.invoke(null, llm);
    }

    private Object getLLMByRepo(Long repoId) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {

        DynamicObjectType repoType = EntityMetadataCache.getDataEntityType("gai_repo_info");
        // Loads the gai_repo_info record of the repo; its index_method string is what LLMWrapper
        // maps to an LLM.
        DynamicObject repo = BusinessDataReader.loadSingle(repoId, repoType);

        return llmWrapper.getLLM(repo.getString("index_method"));
    }
    /**
     * Same static getExecutor lookup as for the embedding service, here on MilvusService, which
     * supplies the collection name for the LLM.
     */
    private Object getMilvusService(Object llm) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> serviceClass = Class.forName("kd.ai.gai.core.service.milvus.MilvusService");
        Method getExecutorMethod = serviceClass.getMethod("getExecutor", llmWrapper.getLLMClaz());
        return getExecutorMethod.invoke(null, llm);
    }

    /**
     * The Milvus client comes from the static getClient of MilvusClientFactory rather than being
     * built here.
     */
    private MilvusServiceClient getMilvusServiceClient() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> claz = Class.forName("kd.ai.gai.core.service.milvus.MilvusClientFactory");
        Method getClientMethod = claz.getMethod("getClient");
        return (MilvusServiceClient)getClientMethod.invoke(null);
    }

    @Override
    public List<Map<String, Object>> reSearch(List<Long> repoIdList, List<Long> chunkIdList) {
        String className = "";
        try {
            if (repoIdList != null && !repoIdList.isEmpty()){

                // llm is kept for the vector lookup, while the executor is resolved from the same
                // first repo.
                Object llm = getLLMByRepo(repoIdList.get(0));

                Object embeddingService = getEmbeddingService(getLLMByRepo(repoIdList.get(0)));
                className = embeddingService.getClass().getSimpleName();
                Map<Long, List<Float>> vector = getVector(llm, chunkIdList);
                // This overload of search takes a vector as its second List argument instead of
                // text.
                Method searchMethod = embeddingService.getClass().getMethod("search", List.class, List.class);

                List<Map<String, Object>> listResult = new ArrayList<>(16);
                // Runs one search per chunk vector and appends the results in HashMap iteration
                // order, so hits from different chunks come in no fixed order and may repeat.
                for (Map.Entry<Long, List<Float>> kv : vector.entrySet()) {
                    Object result = searchMethod.invoke(embeddingService, repoIdList, kv.getValue());
                    listResult.addAll(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), List.class));
                }
                logger.info(String.format("invoke EmbeddingService class: %s , method:search end", className));
                return listResult;
            } else {
                throw new RuntimeException("repId is empty.");
            }
        }catch (Exception e){
            logger.error(String.format("Invoke class: %s , method: search Error! msg:%s, stack:%s"
                    , className, e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            if (e instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e;
                Throwable t = ite.getTargetException();
                String msg = t.getMessage();
                if (msg == null) {
                    msg = t.getClass().getSimpleName();
                }
                // Same unwrapping as in search, but under the error code
                // EmbeddingServiceImpl.reSearch.
                throw new KDBizException(t, new ErrorCode("EmbeddingServiceImpl.reSearch", msg), msg);
            } else {
                throw new KDBizException(e, new ErrorCode("EmbeddingServiceImpl.reSearch", e.getMessage()), e.getMessage());
            }
        }
    }

    private Map<Long, List<Float>> getVector(Object llm, List<Long> chunkIds) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        Map<Long, List<Float>> results = new HashMap<>(16);
        // 没有切片时无需查询向量
        if (chunkIds == null || chunkIds.isEmpty()) {
            return results;
        }

        MilvusServiceClient client = getMilvusServiceClient();

        Object milvusService = getMilvusService(llm);

        // The collection comes from the MilvusService of this LLM, so vectors are read from the
        // collection tied to the repo's index method.
        String collectionName = (String)milvusService.getClass().getMethod("getCollectionName").invoke(milvusService);

        List<String> outFields = new ArrayList<>();
        outFields.add("id");
        outFields.add("vector");
        // The filter is built from the list's toString; for example, ids 11 and 12 give "id in
        // [11, 12]". The limit equals the id count, so all requested chunks fit in one page.
        QueryParam queryParam = QueryParam.newBuilder()
                .withCollectionName(collectionName)
                .withOutFields(outFields)
                .withConsistencyLevel(ConsistencyLevelEnum.STRONG)
                .withExpr("id in " + chunkIds)
                .withOutFields(outFields)
                .withOffset(0L)
                .withLimit((long) chunkIds.size())
                .build();
        R<QueryResults> queryResults = client.query(queryParam);
        // A failed status is logged and thrown with Milvus's message, so no missing data is read.
        if (queryResults.getStatus() != R.Status.Success.getCode()) {
            logger.info(queryResults.getMessage());
            throw new KDBizException(queryResults.getMessage());
        }
        QueryResultsWrapper queryResultsWrapper = new QueryResultsWrapper(queryResults.getData());
        // The id and vector columns come back as parallel lists, so index i pairs each id with its
        // vector. A requested id that is not found simply has no entry in the result.
        List<Long> ids = (List<Long>)queryResultsWrapper.getFieldWrapper("id").getFieldData();
        List<List<Float>> vectors = (List<List<Float>>)queryResultsWrapper.getFieldWrapper("vector").getFieldData();
        for (int i = 0; i < ids.size(); i++) {
            Long id = ids.get(i);
            logger.info("vectors:" + Arrays.deepToString(vectors.get(i).toArray()));
            // If an id came back twice, the later vector would overwrite the earlier one in the
            // map.
            results.put(id, vectors.get(i));
        }
        return results;
    }
}
