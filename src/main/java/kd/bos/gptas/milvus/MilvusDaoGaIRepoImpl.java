/*
 * Runs the parent vector search and then looks up each returned chunk's text in the gai_text_chunk
 * table, storing its content_tag on the chunk. Only the searchIds overload with a top limit adds
 * this step; the other methods are inherited as they are.
 */
package kd.bos.gptas.milvus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识库通用实现类。
 */
class MilvusDaoGaIRepoImpl extends MilvusDaoImpl {
    public MilvusDaoGaIRepoImpl(String indexMethod) {
        super(indexMethod);
    }

    @Override
    public List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList, int top) {
        List<Chunk> list = super.searchIds(vector, repoIdList, top);
        fillChunkText(list);
        return list;
    }

    /**
     * Indexes the chunks by id so that each returned row is matched back in one pass. Rows with no
     * matching chunk are skipped, and chunks with no row keep their current text. With duplicate
     * ids, only the last chunk stays in the map, so an earlier duplicate gets no text.
     */
    static void fillChunkText(List<Chunk> list) {
        Long[] ids = new Long[list.size()];
        Map<Long, Chunk> map = new HashMap<>(16);
        int i = 0;
        for (Chunk chunk : list) {
            ids[i++] = chunk.getId();
            map.put(chunk.getId(), chunk);
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet("gai_text_chunk", "gai_text_chunk",
                "id,content_tag", new QFilter[]{qFilter}, "id")) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Chunk chunk = map.get(id);
                if (chunk != null) {
                    chunk.setChunk(row.getString("content_tag"));
                }
            }
        }
    }
}
