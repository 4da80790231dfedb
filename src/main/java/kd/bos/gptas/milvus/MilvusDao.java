package kd.bos.gptas.milvus;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Milvus向量数据库接入类
 */
public interface MilvusDao extends AutoCloseable {
    /**
     * <p>Description: 文本检索方法 </>
     *
     * @param repoIdList 知识库id列表
     * @param text       用户问题
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> search(List<Long> repoIdList, String text);

    /**
     * <p>Description: 文本检索方法 </>
     *
     * @param repoIdList 知识库id列表
     * @param text       用户问题
     * @param top        最大返回数量
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> search(List<Long> repoIdList, String text, int top);

    /**
     * <p>Description: 在指定分片范围内检索 </>
     *
     * @param repoIdList  知识库id列表
     * @param chunkIdList 分片id列表
     * @param text        用户问题
     * @param top         最大返回数量
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> searchByChunks(List<Long> repoIdList, List<Long> chunkIdList, String text, int top);

    /**
     * <p>Description: 向量搜索方法 </>
     *
     * @param vector     向量
     * @param repoIdList 知识库id列表
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList);

    /**
     * <p>Description: 向量搜索方法 </>
     *
     * @param vector     向量
     * @param repoIdList 知识库id列表
     * @param top        最大返回数量
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList, int top);

    /**
     * <p>Description: (异步)插入分片数据 </>
     *
     * @param taskId    任务id
     * @param chunkList 分片列表
     * @param callBack  插入完成后的回调
     * @return boolean
     */
    boolean batchInsertAsync(String taskId, List<Chunk> chunkList, Consumer<List<Chunk>> callBack);

    /**
     * <p>Description: 插入分片数据 </>
     *
     * @param chunk 分片
     * @return boolean
     */
    boolean insert(Chunk chunk);

    /**
     * <p>Description: 批量插入分片数据 </>
     *
     * @param chunkList 分片列表
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> batchInsert(List<Chunk> chunkList);

    /**
     * <p>Description: 根据中间库Id删除分片 </>
     *
     * @param idList 分片id列表
     */
    void delByIdList(List<Long> idList);

    /**
     * <p>Description: 查询分片 </>
     *
     * @param repoIdList   知识库id列表
     * @param idList       分片id列表
     * @param queryContent 是否填充分片内容
     * @return java.util.List<kd.bos.gptas.milvus.Chunk>
     */
    List<Chunk> query(List<Long> repoIdList, List<Long> idList, boolean queryContent);

    /**
     * <p>Description: 默认使用KM实现 </>
     *
     * @return kd.bos.gptas.milvus.MilvusDao
     */
    static MilvusDao create(String indexMethod) {
        // Same result as createByKM: the plain factory always returns the KM implementation.
        return new MilvusDaoKmImpl(indexMethod);
    }

    /**
     * @return kd.bos.gptas.milvus.MilvusDao
     */
    static MilvusDao createByKM(String indexMethod) {
        return new MilvusDaoKmImpl(indexMethod);
    }

    /**
     * 按知识库配置的索引方式创建。
     *
     * @return kd.bos.gptas.milvus.MilvusDao
     */
    static MilvusDao createByGaiRepo(long repoId) {
        // Loads the repository row to read its configured index method; loadSingle is given no
        // null check, so repoId must name an existing row.
        DynamicObjectType repoType = EntityMetadataCache.getDataEntityType("gai_repo_info");
        DynamicObject repo = BusinessDataReader.loadSingle(repoId, repoType);
        String indexMethod = repo.getString("index_method");
        // Unlike create, this returns the generic implementation, which reads chunk text from
        // gai_text_chunk instead of the KM corpus.
        return new MilvusDaoGaIRepoImpl(indexMethod);
    }
}
