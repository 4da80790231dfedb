/*
 * Imports community articles into a knowledge library from a temporary folder that the
 * knowledge.folder system property points at. Each test writes article JSON files, creates a
 * library with its groups and stores the sign key through gptas_param. It then imports either by
 * the dialog or by KnlSynchronScheduleTask. Results are checked on knl_corpus rows found by
 * article id as number, and on the library's updatetime. updatetime records the last successful
 * sync and bounds which articles the next sync fetches. A wrong key or a page that cannot be saved
 * leaves it unchanged.
 */
package kd.bos.gptas.km.knowledage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.km.KnlSynchronScheduleTask;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.Console;

/** Community articles from the knowledge API: signed requests, the import dialog and the scheduled sync. */
class ArticleImportTest {

	/** Stores the client id and key through the parameter form (the key is stored encoded). */
	static void key(String key) {
		// The saved key must be echoed as signkey{enc}, not as the plain text given.
		String out = Console.run("open gptas_param", "set clientid gptas-client", "set signkey " + key, "op save", "close");
		assertTrue(out.contains("signkey: signkey{enc}"), out);
	}

	/** A folder of the knowledge API holding the articles given, and the setting naming it. */
	static Path folder() throws IOException {
		// A fresh folder per call, so each test sees only the articles it writes; the system
		// property is global, so the last call wins.
		Path dir = Files.createTempDirectory("articles");
		System.setProperty("knowledge.folder", dir.toString());
		return dir;
	}

	static void article(Path dir, long id, String domain, String module, long updatedAt, String text) throws IOException {
		// Builds lenient JSON with single quotes and unquoted keys, which fastjson parses and
		// writes back as standard JSON. The module classify is nested as the child of the domain
		// one, so the article belongs to domain.module. The id also names the file, so writing the
		// same id again replaces the article.
		String json = "{id:" + id + ", title:'文章" + id + "', entity_type:'Knowledge', knowledgeContentType:'Article', content:'" + text
				+ "', knowledgeUpdatedAt:" + updatedAt + ", series_code:'kt', classifies:[{child:{type:'domain', code:'" + domain
				+ "', child:{type:'module', code:'" + module + "'}}}]}";
		Files.write(dir.resolve(id + ".json"), JSON.parseObject(json).toJSONString().getBytes(StandardCharsets.UTF_8));
	}

	/** A community library of product line kt with groups domain and domain.module, its knowledge list open. */
	static void library(String number, String domain, String module) {
		// Product line kt matches the series_code every article from article() carries, and 。 is
		// the only separator.
		LibraryScreensTest.newLibrary(number, "knowledge_qa", "set productline kt", "set separators 。", "click btnnextstep",
				"click btnnextstep", "click btnok");
		LibraryScreensTest.knowledgeList(number, domain);
		// The module group is saved with the domain group as its parent, giving long numbers such
		// as kpa.kpm.
		Console.run("open knl_group", "set number " + module, "set name " + module, "set parent " + domain, "op save", "close");
	}

	static DynamicObject knowledge(long id) {
		// Articles are stored with their id as number; an article that was never imported gives
		// null.
		return BusinessDataServiceHelper.loadSingle("knl_corpus", null, new QFilter("number", "=", String.valueOf(id)).toArray());
	}

	static Date synced(String library) {
		// Null until a sync of the library succeeds.
		return BusinessDataServiceHelper.loadSingle("corpus_libs", null, new QFilter("number", "=", library).toArray()).getDate("updatetime");
	}

	static void sync(String library) throws InterruptedException {
		// The library to sync is passed under the key type.
		Map<String, Object> job = new HashMap<>(Collections.singletonMap("type", library));
		new KnlSynchronScheduleTask().execute(RequestContext.get(), job);
		// Waits up to 60 seconds for the pool threads to go idle before anything is checked.
		ThreadPools.awaitIdle(60000);
	}

	@Test
	void theDialogImportsEveryPageOfTheDomainOnceIntoItsGroups() throws Exception {
		Path dir = folder();
		// 52 articles of domain kpa, all of which must arrive, so every page the API returns has
		// to be read.
		for (int i = 1; i <= 52; i++) {
			article(dir, 4000 + i, "kpa", "kpm", 1000L + i, "第" + i + "篇");
		}
		// Same module code but domain kpb, which the dialog does not pick, so article 4100 must
		// stay out.
		article(dir, 4100, "kpb", "kpm", 1000L, "别的领域");
		library("kp_lib", "kpa", "kpm");
		key("gptas-knowledge-key");
		// Focusing kpa in the cloud tree and adding it selects that domain; the dialog returns
		// ["kpa"].
		String out = Console.run("item importarticle", "tree cloudtreeviewap focus kpa", "click btnadd", "click btnok", "op refresh");
		assertTrue(out.contains("returned [\"kpa\"]"), out);
		assertEquals(52, QueryServiceHelper.query("knl_corpus", "number", new QFilter("group.longnumber", "=", "kpa.kpm").toArray()).size());
		DynamicObject last = knowledge(4052);
		// The whole text is one segment since it holds no 。 separator.
		assertEquals("第52篇", last.getDynamicObjectCollection("segmententity").get(0).getString("segment_tag"));
		assertEquals("S", last.getString("uploadstatus"));
		assertNull(knowledge(4100));
		assertNotNull(synced("kp_lib"));
	}

	@Test
	void theSyncFetchesWhatChangedSinceTheLastOne() throws Exception {
		Path dir = folder();
		article(dir, 5001, "kwa", "kwm", 1000L, "旧的");
		article(dir, 5002, "kwa", "kwm", 1000L, "旧的");
		library("kw_lib", "kwa", "kwm");
		key("gptas-knowledge-key");
		sync("kw_lib");
		assertEquals("旧的", knowledge(5002).getString("inputcontent_tag"));
		Date first = synced("kw_lib");

		// Updated now, after the first sync time, so the second sync fetches it.
		article(dir, 5001, "kwa", "kwm", System.currentTimeMillis(), "新的");
		// Updated one millisecond before the first sync, so it falls outside the window even
		// though it was never imported.
		article(dir, 5003, "kwa", "kwm", first.getTime() - 1, "窗口之前");
		sync("kw_lib");
		assertEquals("新的", knowledge(5001).getString("inputcontent_tag"));
		assertNull(knowledge(5003));

		// a wrong key is refused: nothing is saved and the last sync time stays
		Date second = synced("kw_lib");
		// Changed after the second sync, so a valid key would fetch it.
		article(dir, 5002, "kwa", "kwm", System.currentTimeMillis(), "改过");
		key("a-wrong-key");
		sync("kw_lib");
		assertEquals("旧的", knowledge(5002).getString("inputcontent_tag"));
		assertEquals(second, synced("kw_lib"));
	}

	@Test
	void aPageThatCannotBeSavedEndsItsProductAndTheNextProductIsImported() throws Exception {
		Path dir = folder();
		// an item of product ky without entity_type: saving its page fails
		Files.write(dir.resolve("5101.json"), "{\"id\":5101,\"title\":\"坏\",\"series_code\":\"ky\",\"classifies\":[{\"child\":{\"type\":\"domain\",\"code\":\"kfa\"}}]}"
				.getBytes(StandardCharsets.UTF_8));
		article(dir, 5102, "kfa", "kfm", 1000L, "好的");
		// Two product lines with ky first, so the failing ky page comes before kt's article 5102.
		LibraryScreensTest.newLibrary("kf_lib", "knowledge_qa", "set productline ky,kt", "set separators 。", "click btnnextstep",
				"click btnnextstep", "click btnok");
		LibraryScreensTest.knowledgeList("kf_lib", "kfa");
		key("gptas-knowledge-key");
		sync("kf_lib");
		assertEquals("好的", knowledge(5102).getString("inputcontent_tag"));
		// After the failure in ky the sync time is never set, even though kt's article was saved.
		assertNull(synced("kf_lib"));
	}
}
