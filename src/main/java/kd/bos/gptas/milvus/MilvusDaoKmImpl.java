/*
 * Runs searches and queries in the parent class, then fills each result chunk from the knl_corpus
 * table, matched on the segment entry id. The fill copies the segment text, group number, code
 * description, corpus id and input content length onto the chunk. The class also decides which
 * chunks may still be written, by keeping those whose corpus row has status B. MilvusInsertThread
 * asks for that set both before and after each batch insert.
 */
package kd.bos.gptas.milvus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识库KM专用实现类。
 *
 */
class MilvusDaoKmImpl extends MilvusDaoImpl {
    public MilvusDaoKmImpl(String indexMethod) {
        super(indexMethod);
    }

    @Override
    public List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList, int top) {
        List<Chunk> list = super.searchIds(vector, repoIdList, top);
        fillChunkText(list);
        return list;
    }

    @Override
    public List<Chunk> searchByChunks(List<Long> repoIdList, List<Long> chunkIdList, String text, int top) {
        List<Chunk> list = super.searchByChunks(repoIdList, chunkIdList, text, top);
        fillChunkText(list);
        return list;
    }

    @Override
    public List<Chunk> query(List<Long> repoIdList, List<Long> idList, boolean queryContent) {
        List<Chunk> result = super.query(repoIdList, idList, queryContent);
        // Corpus details are fetched only when content is requested, which saves the table lookup
        // for callers that need ids alone.
        if (queryContent) {
            fillChunkText(result);
        }
        return result;
    }

    static void fillChunkText(List<Chunk> list) {
        Long[] ids = new Long[list.size()];
        int i = 0;
        Map<Long, Chunk> map = new HashMap<>(16);
        for (Chunk chunk : list) {
            ids[i++] = chunk.getId();
            map.put(chunk.getId(), chunk);
        }
        // Chunk ids are compared with the corpus segment entry ids; the corpus row's own id is
        // stored separately in KNLId.
        QFilter qFilter = new QFilter("segmententity.id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet("knl_corpus", "knl_corpus",
                "segmententity.id,segmententity.segment_tag,group.number,codedes,id,len(inputcontent_tag) inputcontentlength", new QFilter[]{qFilter}, "id")) {
            for (Row row : ds) {
                Long id = row.getLong("segmententity.id");
                Chunk chunk = map.get(id);
                if (chunk != null) {
                    chunk.setChunk(row.getString("segmententity.segment_tag"));
                    chunk.setGroupNumber(row.getString("group.number"));
                    chunk.setCodeDesc(row.getString("codedes"));
                    chunk.setKNLId(row.getLong("id"));
                    chunk.setKNLLength(row.getLong("inputcontentlength"));
                }
            }
        }
    }

    /**
     * Returns the ids of chunks whose corpus row has status B; ids with no row, or with another
     * status, are left out. The insert thread drops chunks outside this set before inserting and
     * deletes them from the store if they fall out of it afterwards.
     */
    @Override
    protected Set<Long> getSubmitIdSet(List<Chunk> chunkList) {
        Long[] ids = new Long[chunkList.size()];
        int i = 0;
        for (Chunk chunk : chunkList) {
            ids[i++] = chunk.getId();
        }
        QFilter qFilter = new QFilter("segmententity.id", "in", ids);
        QFilter statusFilter = new QFilter("status", "=", "B");
        Set<Long> set = new HashSet<>(chunkList.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet("knl_corpus", "knl_corpus",
                "segmententity.id", new QFilter[]{qFilter, statusFilter}, "id")) {
            for (Row row : ds) {
                set.add(row.getLong("segmententity.id"));
            }
        }
        return set;
    }
}
