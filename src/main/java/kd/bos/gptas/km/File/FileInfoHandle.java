/*
 * Reads a knowledge library's settings into a parameter map and hands text chunks to the vector
 * store, then records each knowledge item's upload result. getAssistantInfo loads the library from
 * cache by number. batchInsertMilvus queues an asynchronous insert whose callback,
 * saveUploadStatus, groups chunk failures by knowledge id and saves S or F together with the
 * joined messages.
 */
package kd.bos.gptas.km.File;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 知识库信息读取与知识分段向量化入库
 */
public class FileInfoHandle {

    /**
     * 上传状态：成功、失败（初始为 I，反提交时重置）
     */
    private static final String UPLOAD_SUCCESS = "S";
    private static final String UPLOAD_FAIL = "F";

    /**
     * 按 paramMap 中的 type（知识库编码）读取知识库，填入 productline、indexmethod、assistant_id（知识库 id）
     * 和 updatetime（上次同步时间的毫秒数，未同步过则不填）。索引方式或问答产品为空时返回 false，已读到的仍会填入。
     */
    public static boolean getAssistantInfo(Map<String, Object> paramMap) {
        Object number = paramMap.get("type");
        // A blank number returns false before any lookup and leaves the map untouched.
        if (StringUtils.isBlank(number)) {
            return false;
        }
        Map<Object, DynamicObject> libs = BusinessDataReader.loadFromCache("corpus_libs",
                new QFilter[]{new QFilter("number", "=", number)});
        if (libs.isEmpty()) {
            return false;
        }
        // If several libraries share the number, only the first match is used.
        DynamicObject lib = libs.values().iterator().next();
        String productLine = lib.getString("productline");
        String indexMethod = lib.getString("indexmethod");
        paramMap.put("productline", productLine);
        paramMap.put("indexmethod", indexMethod);
        paramMap.put("assistant_id", lib.getLong("id"));
        Date updateTime = lib.getDate("updatetime");
        if (updateTime != null) {
            paramMap.put("updatetime", updateTime.getTime());
        }
        return StringUtils.isNotBlank(indexMethod) && StringUtils.isNotBlank(productLine);
    }

    /**
     * 分段交给向量库异步入库（同一知识库排一个队列），入库后在每条知识上记录上传状态和失败信息。
     */
    public static void batchInsertMilvus(MilvusDao milvusDao, String assistantNumber, List<Chunk> chunks) {
        // Returns at once; the status is written later, when the store calls saveUploadStatus.
        milvusDao.batchInsertAsync(assistantNumber, chunks, FileInfoHandle::saveUploadStatus);
    }

    private static void saveUploadStatus(List<Chunk> chunks) {
        Map<Long, List<String>> failMsgMap = new LinkedHashMap<>();
        for (Chunk chunk : chunks) {
            // computeIfAbsent puts every knowledge id in the map even when all its chunks
            // succeeded, so each one gets a status, and an empty list later means success.
            List<String> failMsgs = failMsgMap.computeIfAbsent(chunk.getKNLId(), k -> new ArrayList<>());
            if (StringUtils.isNotBlank(chunk.getFailMsg())) {
                failMsgs.add(chunk.getFailMsg());
            }
        }
        // Loads all affected knowledge rows with one call and saves them with one call at the end.
        DynamicObject[] knls = BusinessDataServiceHelper.load(failMsgMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("knl_corpus"));
        for (DynamicObject knl : knls) {
            List<String> failMsgs = failMsgMap.get(knl.getLong("id"));
            // Example: knowledge 7 has two chunks, one failing with message a; its list is [a], so
            // it gets F and failmsg a. If every message is blank, it gets S and an empty failmsg.
            knl.set("uploadstatus", failMsgs.isEmpty() ? UPLOAD_SUCCESS : UPLOAD_FAIL);
            knl.set("failmsg", String.join("；", failMsgs));
        }
        SaveServiceHelper.save(knls);
    }
}
