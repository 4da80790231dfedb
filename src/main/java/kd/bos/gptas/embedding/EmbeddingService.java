package kd.bos.gptas.embedding;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public interface EmbeddingService {
    /**
     * 按文本在向量库中检索
     *
     * @param repoIdList 向量库ID列表
     * @param searchText 检索文本
     * @return 检索结果
     */
    List<Map<String, Object>> search(List<Long> repoIdList, String searchText);
    /**
     * 根据切片的向量在向量库中再次检索
     *
     * @param repoIdList 向量库ID列表
     * @param chunkIdList 切片ID列表
     * @return 检索结果
     */
    List<Map<String, Object>> reSearch(List<Long> repoIdList, List<Long> chunkIdList);

    /**
     * Static helper that reaches the search through the "gai" dispatch service instead of a local
     * implementation.
     */
    static List<Map<String, Object>> doSearch(List<Long> repoIdList, String searchText) {
        return (List) DispatchServiceHelper.invokeBOSService("gai", "EmbeddingService", "search", new Object[]{repoIdList, searchText});
    }
}
