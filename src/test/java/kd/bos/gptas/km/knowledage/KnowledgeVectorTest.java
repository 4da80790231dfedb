package kd.bos.gptas.km.knowledage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.milvus.Chunk;
import kd.bos.gptas.milvus.MilvusDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Console;

/** Submitting knowledge puts its segments into the vector store; unsubmitting takes them out. */
class KnowledgeVectorTest {

	/**
	 * Primary key of kv_lib, 0 until library() first creates it.
	 */
	private static long library;

	private static DynamicObject knowledge(String number, String group, String text) {
		// Creates and saves a knowledge row from the open list, then loads only its id.
		Console.run("op new", "set number " + number, "set name " + number, "set group " + group, "set markdownap " + text, "op save", "close");
		return BusinessDataServiceHelper.loadSingle("knl_corpus", "id", new kd.bos.orm.query.QFilter("number", "=", number).toArray());
	}

	private static void submitted(String op, DynamicObject... knls) {
		Console.run("op refresh");
		// Builds a single select command naming every pk, so all rows are chosen before the
		// operation runs.
		StringBuilder rows = new StringBuilder("select");
		for (DynamicObject k : knls) {
			rows.append(' ').append(k.getPkValue());
		}
		Console.run(rows.toString(), "op " + op);
	}

	private static long segment(DynamicObject knl) {
		// Reloads the full row because the object passed in holds only its id.
		return BusinessDataServiceHelper.loadSingle(knl.getPkValue(), "knl_corpus").getDynamicObjectCollection("segmententity").get(0).getLong("id");
	}

	/**
	 * Creates kv_lib only on the first call; synchronized keeps two callers from both seeing 0.
	 */
	private static synchronized long library() {
		if (library == 0) {
			LibraryScreensTest.saveLibrary("kv_lib", "knowledge_qa", ",。,");
			library = (Long) Console.model().getDataEntity().getPkValue();
			LibraryScreensTest.knowledgeList("kv_lib", "kvg");
		}
		return library;
	}

	@Test
	void submittedSegmentsAreFoundAndUnsubmittedOnesAreGone() throws Exception {
		long lib = library();
		DynamicObject pay = knowledge("kv_pay", "kvg", "报销需要先填写报销单，再由部门经理审批");
		DynamicObject leave = knowledge("kv_leave", "kvg", "请假需要在系统里提交请假申请");
		submitted("submit", pay, leave);
		assertEquals("S", BusinessDataServiceHelper.loadSingle(pay.getPkValue(), "knl_corpus").getString("uploadstatus"));
		// try-with-resources closes the dao after the checks.
		try (MilvusDao dao = MilvusDao.create("KINGDEE_EMBEDDING")) {
			List<Chunk> found = dao.search(Collections.singletonList(lib), "怎么填写报销单");
			assertEquals(pay.getPkValue(), found.get(0).getKNLId());
			assertEquals("报销需要先填写报销单，再由部门经理审批", found.get(0).getChunk());
			// within given chunks (ids joined with "or" and "and"), and reading vectors back by id
			found = dao.searchByChunks(Arrays.asList(lib, 1L), Collections.singletonList(segment(leave)), "报销单", 5);
			assertEquals(Collections.singletonList(segment(leave)), Arrays.asList(found.get(0).getId()));
			assertEquals(2, dao.query(Collections.singletonList(lib), Arrays.asList(segment(pay), segment(leave)), false).size());
			// a single chunk insert reports its success
			Chunk one = new Chunk();
			// Id 9 is deleted again right after the insert, so it stays out of later searches.
			one.setId(9L);
			one.setChunk("单条插入的分段");
			assertTrue(dao.insert(one));
			dao.delByIdList(Collections.singletonList(9L));

			submitted("unsubmit", pay);
			found = dao.search(Collections.singletonList(lib), "怎么填写报销单");
			assertTrue(found.stream().noneMatch(c -> pay.getPkValue().equals(c.getKNLId())));
			assertEquals("I", BusinessDataServiceHelper.loadSingle(pay.getPkValue(), "knl_corpus").getString("uploadstatus"));
		}
	}

	@Test
	void anEmbeddingFailureIsRecordedOnTheKnowledge() {
		LibraryScreensTest.newLibrary("kv_small", "knowledge_qa", "set separators ,。,", "set chunksize 20", "click btnnextstep",
				"click btnnextstep", "click btnok");
		LibraryScreensTest.knowledgeList("kv_small", "kvs");
		// two segments: 8 characters, and 14, which the embedding refuses
		DynamicObject big = knowledge("kv_big", "kvs", "甲乙丙丁戊己庚辛。这一段知识的文字比嵌入服务允");
		// Caps the embedding input at 10 characters; it is cleared in finally so later tests run
		// without the cap.
		System.setProperty("embedding.maxlength", "10");
		try {
			submitted("submit", big);
		} finally {
			System.clearProperty("embedding.maxlength");
		}
		DynamicObject saved = BusinessDataServiceHelper.loadSingle(big.getPkValue(), "knl_corpus");
		assertEquals("F", saved.getString("uploadstatus"));
		// The failure text is stored on the knowledge row.
		assertTrue(saved.getString("failmsg").contains("longer than 10 characters"), saved.getString("failmsg"));
	}
}
