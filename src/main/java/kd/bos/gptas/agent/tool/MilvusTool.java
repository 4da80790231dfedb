/*
 * Runs a Milvus vector search limited to one knowledge repository and returns the text of the
 * matched chunks. Both methods build a DAO from the repo id on each call and share no state.
 */
package kd.bos.gptas.agent.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;

import org.apache.commons.collections.CollectionUtils;

public class MilvusTool {
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";

    public static List<String> searchMuilvus(String indexMethod, long repoId, String msg){
        MilvusDao milvusDao = MilvusDao.createByGaiRepo(repoId);
        List<Chunk> chunks = milvusDao.search(Collections.singletonList(repoId), msg);
        return chunks.stream().map(Chunk::getChunk).collect(Collectors.toList());
    }

    public static String search(long repoId, String msg) {
        MilvusDao milvusDao = MilvusDao.createByGaiRepo(repoId);
        List<Chunk> chunks = milvusDao.search(Collections.singletonList(repoId), msg);
        if (CollectionUtils.isEmpty(chunks)) {
            return "";
        }
        List<String> result = new ArrayList<>(10);
        for (Chunk chunk : chunks) {
            String chunkText = chunk.getChunk();
            result.add(chunkText + "\n");
        }
        // Each chunk gets its own trailing newline before the join, so chunks "a" and "b" become
        // "a\n\n\nb\n", with three newlines between them.
        return String.join("\n\n", result);
    }
}
