/*
 * Checks what surrounds an answer over the shared qa_lib knowledge. The QA record action stores
 * the cited chunk ids, and the recommendation action turns a numbered model reply into clickable
 * follow-up labels. The knowledge detail form counts reads, the video form opens through a share
 * URL at a segment's time, and the QA result bill shows its assistant card. Model replies come
 * from console rules written as "llm pattern => reply" and removed with "llm clear". The follow-up
 * test clears its rule in finally so that it cannot leak into other tests.
 */
package kd.bos.gptas.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.qa.recommend.RecomendQAAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Console;
import standin.Seed;

/** What follows an answer: cited chunks recorded, follow-up questions, knowledge detail, video, the QA result bill. */
class QAFollowUpTest {

	@BeforeAll
	static void knowledge() throws InterruptedException {
		QAServiceTest.knowledge();
	}

	private static DynamicObject pay() {
		// pay() loads the knowledge again on every call, so counters such as readvolume are read
		// after the forms have written them.
		return BusinessDataServiceHelper.loadSingle("knl_corpus", "id", new QFilter("number", "=", "qa_pay").toArray());
	}

	@Test
	void citedChunksAreRecordedWithTheQuestion() {
		long segment = pay().getDynamicObjectCollection("segmententity").get(0).getLong("id");
		// The answer carries the chunk id between two ######## markers; that id must come back as
		// the record entry's segmentid.
		Console.run("action kd.bos.gptas.qa.QARecordAction QA_RECORD question=记录问题 answer=报销单########" + segment + "########");
		DynamicObject record = BusinessDataServiceHelper.loadSingle("bos_qarecord", "id", new QFilter("question", "=", "记录问题").toArray());
		assertEquals(segment, record.getDynamicObjectCollection("entryentity").get(0).getLong("segmentid"));
	}

	@Test
	void followUpQuestionsComeFromTheModelsNumberedReplyAndStartTheProcess() {
		// The reply is written with escaped \n between three numbered lines; the action must turn
		// them into three separate questions.
		Console.run("llm clear", "llm 继续追问的三个问题 => 1.甲问题\\n2.乙问题\\n3.丙问题");
		try {
			String out = Console.run("action kd.bos.gptas.qa.recommend.RecomendQAAction QA_RECOM|qa_lib|bos_qa question=怎么报销 answer=填报销单",
					"open last");
			assertTrue(out.contains("labelap1.text") && out.contains("甲问题") && out.contains("乙问题") && out.contains("丙问题"), out);
			// The page cache holds each label's question under the label key; clicking that label
			// must start the bos_qa process with that question as input.
			String label = (String) Console.page().getPageCache().get("labelap2");
			assertTrue(Console.run("click labelap2").contains("process started: bos_qa {input=" + label + "}"));
			Map<String, String> params = new HashMap<>();
			params.put("answer", "这个问题我不知道");
			// An answer saying the model does not know must give no follow-up questions at all.
			assertTrue(new RecomendQAAction().getRecomendQa(params).isEmpty());
		} finally {
			Console.run("close", "llm clear");
		}
	}

	@Test
	void openingTheDetailCountsAReadAndAVideoOpensAtItsSegment() throws Exception {
		Console.run("open bos_knldetail " + pay().getPkValue(), "close", "open bos_knldetail " + pay().getPkValue());
		assertEquals(2, pay().getInt("readvolume"));
		long group = pay().getLong("group_id");
		// The second segment has segtime 65, and the video form must start playback at that time.
		DynamicObject video = Seed.save("knl_corpus", "{number:'qa_video', name:'视频', datasource_id:1003, group_id:" + group
				+ ", segmententity:[{segment_tag:'开场'}, {segment_tag:'拖入字段', segtime:65}]}");
		// The share URL below carries this segment's id, not the knowledge id.
		long segment = video.getDynamicObjectCollection("segmententity").get(1).getLong("id");
		kd.bos.servicehelper.AttachmentServiceHelper.upload("knl_corpus", video.getPkValue(), "attachmentpanelap",
				java.util.Collections.singletonList(java.util.Collections.<String, Object>singletonMap("url", "files/demo.mp4")));
		// The form opened from the share URL must use the uploaded attachment's url as the video
		// source and the segment time as currentTime.
		String url = kd.bos.share.ShareUrlService.createShareUrl("bos_knlvideo", String.valueOf(segment), 300, "1", "zh_CN", "1001");
		String out = Console.run("close", "open " + url);
		assertTrue(out.contains("videoap.src: files/demo.mp4") && out.contains("videoap.currentTime: 65"), out);
		out = Console.run("close", "open bos_knlvideo");
		// Opened without a segment, the form must neither report an error nor set a source.
		assertTrue(!out.contains("error:") && !out.contains("videoap.src"), out);
	}

	@Test
	void theQaResultBillShowsItsAssistantCardWithThePresetIcon() {
		// The card shown for assistant 100000 must carry the name 知识问答助手 and the
		// gptas_assistant_qa.png icon.
		Object pk = Seed.save("bos_qaresult", "{billno:'QAR_CARD', type:'B', assistant_id:100000}").getPkValue();
		String out = Console.run("close", "open bos_qaresult " + pk);
		assertTrue(out.contains("assistantname=知识问答助手") && out.contains("gptas_assistant_qa.png"), out);
		out = Console.run("op save");
		// Saving must keep a single assistant row rather than add a second one.
		assertTrue(out.contains("assistantentry[0]") && !out.contains("assistantentry[1]"), out);
	}
}
