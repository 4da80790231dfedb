/*
 * Checks vector search over a preset repository. EmbeddingService.doSearch returns the chunks
 * nearest to a question within the repository ids given, and reSearch reads chunks back by id.
 * MilvusTool turns the hits into text. Each test begins with a bare Console.run() before
 * searching.
 */
package kd.bos.gptas.embedding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.gptas.agent.tool.MilvusTool;
import standin.Console;

/** Searches over the platform's own repositories (preset gai_repo_info / gai_text_chunk rows). */
class EmbeddingServiceTest {
	/**
	 * Repository id whose preset chunks both tests search; each hit's repoId is compared against
	 * it.
	 */
	static final long DEV_DOC = 100000000001L;

	@Test
	void searchAndReSearchFindTheNearestChunksOfARepository() {
		Console.run();
		List<Map<String, Object>> found = EmbeddingService.doSearch(Collections.singletonList(DEV_DOC), "表单插件在哪个事件绑定数据");
		assertEquals(3, found.size());
		assertEquals("表单插件在afterBindData事件中把数据绑定到界面控件", found.get(0).get("content"));
		assertEquals(DEV_DOC, ((Number) found.get(0).get("repoId")).longValue());
		// Reading two chunk ids back yields six rows, and a chunk fetched by id carries a score of
		// 0.
		found = new EmbeddingServiceImpl().reSearch(Collections.singletonList(DEV_DOC), Arrays.asList(100000000102L, 100000000103L));
		assertEquals(6, found.size());
		assertTrue(found.stream().anyMatch(r -> ((Number) r.get("id")).longValue() == 100000000102L && ((Number) r.get("score")).floatValue() == 0f));
		// An id with no repository makes doSearch throw, and the error code names
		// EmbeddingServiceImpl.search.
		KDBizException e = assertThrows(KDBizException.class, () -> EmbeddingService.doSearch(Collections.singletonList(1L), "表单"));
		assertEquals("EmbeddingServiceImpl.search", e.getErrorCode().getCode());
	}

	@Test
	void milvusToolJoinsTheChunksOfAPlatformRepository() {
		Console.run();
		// The joined text ends each chunk with a newline, so a single hit gives exactly one
		// trailing "\n".
		String text = MilvusTool.search(100000000002L, "技能由什么组成");
		assertEquals("智能助手可以配置技能，技能由提示词和API组成\n", text);
		// searchMuilvus returns the chunk texts as a list; it is called here with an empty first
		// argument.
		assertEquals("列表插件在setFilter事件中给列表加上过滤条件", MilvusTool.searchMuilvus("", DEV_DOC, "列表过滤").get(0));
	}
}
