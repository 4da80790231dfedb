/*
 * Queues chunks for one task in a distributed cache list and drains them on a pool thread,
 * inserting them into the vector store in batches. A cache counter with a 3-minute lifetime works
 * as a single-runner flag for each task: the caller that raises it to 1 starts the runner, which
 * renews the flag while it works and removes it at the end. Each pass keeps only chunks that are
 * still submitted, inserts them, passes them to the callback with any failures marked, and then
 * rechecks them so that chunks no longer submitted are deleted again. The dao must be a
 * MilvusDaoImpl, because the runner casts it to get the submitted ids.
 */
package kd.bos.gptas.milvus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

class MilvusInsertThread {
    private static final Log logger = LogFactory.getLog(MilvusInsertThread.class);
    /**
     * Static and distributed, so callers and the runner for the same task share the same list and
     * flag keys.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));
    /**
     * 每次插入向量库的最大分片数，一次插入在单线程标记的有效期（3分钟）内完成。
     */
    private static final int INSERT_SIZE = 50;
    private final String taskId;
    private final MilvusDao milvusDao;

    public MilvusInsertThread(MilvusDao milvusDao, String taskId) {
        this.milvusDao = milvusDao;
        this.taskId = taskId;
    }

    /**
     * 把传进来的数据放入缓存，若当前任务尚无线程运行，则推到线程池执行入库。
     *
     * @return 是否启动了新线程
     */
    public boolean addChunkListAndStartThread(List<Chunk> list, Consumer<List<Chunk>> callBack) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        String[] chunkJsons = new String[list.size()];
        int i = 0;
        for (Chunk chunk : list) {
            chunkJsons[i++] = SerializationUtils.toJsonString(chunk);
        }
        // Chunks are stored as JSON strings, and the list is kept for 8 hours (60*60*8 = 28800 s),
        // so queued work outlasts a slow runner.
        cache.addList(getChunkListKey(), chunkJsons, 60 * 60 * 8);
        //计数为1说明没有线程在运行，由本次调用启动线程。
        if (cache.inc(getSingleThreadKey(), 60 * 3) == 1) {
            ThreadPools.executeOnce(getClass().getName() + "." + taskId, () -> batchInsertRunner(callBack));
            return true;
        }
        return false;
    }

    private void batchInsertRunner(Consumer<List<Chunk>> callBack) {
        try {
            String key = getChunkListKey();
            String[] list = cache.getList(key);
            long now = System.currentTimeMillis();
            // Each pass takes the whole list as it stands, so chunks added during a batch are
            // handled in the next pass.
            while (list != null && list.length > 0) {
                logger.info("start batch size: {}  ", list.length);
                //线程运行接近3分钟时，延长缓存中单线程标记的有效时间。
                if (System.currentTimeMillis() - now > 1000 * 170) {
                    cache.inc(getSingleThreadKey(), 60 * 3);
                    now = System.currentTimeMillis();
                }
                //删除掉缓存中准备执行的批次
                cache.removeListObjects(key, 0, list.length);
                List<Chunk> chunkList = new ArrayList<>(list.length);
                for (String s : list) {
                    chunkList.add(SerializationUtils.fromJsonString(s, Chunk.class));
                }
                //从数据表中判断这一批数据是否需要执行。
                Set<Long> submitIdSet = ((MilvusDaoImpl) milvusDao).getSubmitIdSet(chunkList);
                // If no chunk is still submitted, the pass skips the insert and rereads the list.
                chunkList.removeIf(o -> !submitIdSet.contains(o.getId()));
                if (chunkList.isEmpty()) {
                    list = cache.getList(key);
                    continue;
                }
                //批量插入向量库：每次插入前延长单线程标记的有效时间，一批再大标记也不会中途过期；
                //插入抛出异常的分片记下失败信息，和其余分片一起交给回调。
                List<Chunk> resultList = new ArrayList<>(chunkList.size());
                // Example: 120 chunks go in as slices 0-49, 50-99 and 100-119, and the flag is
                // renewed before each slice.
                for (int from = 0; from < chunkList.size(); from += INSERT_SIZE) {
                    cache.inc(getSingleThreadKey(), 60 * 3);
                    List<Chunk> part = chunkList.subList(from, Math.min(from + INSERT_SIZE, chunkList.size()));
                    try {
                        resultList.addAll(milvusDao.batchInsert(part));
                    } catch (Exception ex) {
                        logger.error(ex);
                        for (Chunk chunk : part) {
                            // A message that is already set is kept, so an earlier reason is not
                            // overwritten.
                            if (chunk.getFailMsg() == null) {
                                chunk.setFailMsg(ex.getMessage() == null ? ex.toString() : ex.getMessage());
                            }
                        }
                        resultList.addAll(part);
                    }
                }
                try {
                    logger.info("finished size: {}  ", resultList.size());
                    // If the callback throws, the recheck and delete are skipped for this batch;
                    // the error is only logged and the loop goes on.
                    callBack.accept(resultList);
                    //插入后再次检查，已不再是提交状态的分片从Milvus中删除
                    Set<Long> submitIdSetAfterInsert = ((MilvusDaoImpl) milvusDao).getSubmitIdSet(chunkList);
                    // After this, chunkList holds only chunks that stopped being submitted during
                    // the insert, failed ones included, and these are deleted by id.
                    chunkList.removeIf(o -> submitIdSetAfterInsert.contains(o.getId()));
                    List<Long> delIds = new ArrayList<>(16);
                    for (Chunk chunk : chunkList) {
                        delIds.add(chunk.getId());
                    }
                    if (!delIds.isEmpty()) {
                        milvusDao.delByIdList(delIds);
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                }
                list = cache.getList(key);
            }
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            //清理单线程控制缓存，遗漏则无法再次启动入库线程。
            cache.remove(getSingleThreadKey());
            //最后一次读取之后、清理标记之前加入的分片没有线程处理，由这里再启动一次。
            String[] rest = cache.getList(getChunkListKey());
            // The restart goes through inc again, so if a new caller raises the flag at the same
            // moment, only one runner starts.
            if (rest != null && rest.length > 0 && cache.inc(getSingleThreadKey(), 60 * 3) == 1) {
                ThreadPools.executeOnce(getClass().getName() + "." + taskId, () -> batchInsertRunner(callBack));
            }
        }
    }

    private String getChunkListKey() {
        return CacheKeyUtil.getAcctId() + ".qa_chunklist." + taskId;
    }

    private static String getDelChunkListKey() {
        return CacheKeyUtil.getAcctId() + ".qa_delchunklist";
    }

    private String getSingleThreadKey() {
        return getSingleThreadKey(taskId);
    }

    private static String getSingleThreadKey(String taskId) {
        return CacheKeyUtil.getAcctId() + ".qa_chunkthread." + taskId;
    }

    /**
     * 辅助方法，用于从外部判断某个任务的线程是否正在运行。
     *
     * @param taskId 任务的id
     * @return boolean
     */
    public static boolean isThreadRunning(String taskId) {
        String key = getSingleThreadKey(taskId);
        // The flag key holds a value while a runner is active; if it is never removed, it lapses 3
        // minutes after the last renewal.
        return StringUtils.isNotBlank(cache.get(key));
    }
}
