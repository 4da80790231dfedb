/*
 * Exercises the question-answering web API, both in-process and over HTTP, against qa_lib, a
 * library of two submitted knowledge pieces. knowledge() seeds it once, and other test classes
 * reuse it. Direct answers are compared with the seeded chunk text exactly, and their reference
 * file must name the piece the chunk came from. poll drives the streaming API until its end flag.
 * post and send go through the token endpoint and the qastream servlet. The last test points the
 * remote client at this same server through application parameters, then removes those parameters.
 */
package kd.bos.gptas.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.gptas.qa.client.QAClient;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.gptas.qa.webapi.QAService;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.Console;
import standin.Seed;

/** Question answering over submitted knowledge: the web API, its stream, feedback and the remote client. */
public class QAServiceTest {
	/**
	 * PAY is the only chunk of qa_pay; answers to the expense question are compared with it
	 * exactly, here and in other classes.
	 */
	public static final String PAY = "报销需要先填写报销单，再由部门经理审批";

	/** A library "qa_lib" with two submitted pieces of knowledge. */
	@BeforeAll
	public static void knowledge() throws InterruptedException {
		// The rules are cleared even when the data already exists, so each class starts with no
		// model rule.
		Console.run("llm clear");
		// Seeding happens once per run: if qa_lib is found, the library and both pieces were
		// created by an earlier call.
		if (!BusinessDataServiceHelper.loadFromCache("corpus_libs", new QFilter("number", "=", "qa_lib").toArray()).isEmpty()) {
			return;
		}
		Seed.save("corpus_libs", "{number:'qa_lib', indexmethod:'KINGDEE_EMBEDDING', type_id:1001}");
		// Both the group's type and the submit option's type variable name qa_lib.
		long group = Seed.id("knl_group", "{number:'qa_g', type:'qa_lib'}");
		DynamicObject pay = Seed.save("knl_corpus", "{number:'qa_pay', name:'报销流程', datasource_id:1002, group_id:" + group
				+ ", segmententity:[{segment_tag:'" + PAY + "'}]}");
		DynamicObject leave = Seed.save("knl_corpus", "{number:'qa_leave', name:'请假流程', datasource_id:1002, group_id:" + group
				+ ", segmententity:[{segment_tag:'请假要在系统里提交请假申请'}]}");
		OperateOption option = OperateOption.create();
		option.setVariableValue("type", "qa_lib");
		// The submit's work continues on pool threads; awaitIdle blocks, bounded by 30000, until
		// the pools are idle so that later searches can find the chunks.
		OperationServiceHelper.executeOperate("submit", "knl_corpus", new DynamicObject[] { pay, leave }, option);
		ThreadPools.awaitIdle(30000);
	}

	/**
	 * poll calls qaPolling with the same request id until a reply has its end flag set, appending
	 * each piece's llmValue. It returns the joined text, a bar and the name of the first reference
	 * file of the final reply. Every call must report success, otherwise the test fails with the
	 * API's message.
	 */
	static String poll(String question, String requestId, String session) {
		StringBuilder answer = new StringBuilder();
		CustomApiResult<LLMAPIMsg> r;
		do {
			r = new QAService().qaPolling(question, "qa_lib", requestId, 4, "2", session, 0, "u1");
			assertTrue(r.isStatus(), r.getMessage());
			answer.append(r.getData().getData().getLlmValue());
		} while (!r.getData().getData().isEnd());
		return answer + "|" + r.getData().getData().getRefFileList().get(0).getName();
	}

	@Test
	void qaAnswersFromTheKnowledgeWithItsSourceAndNoMarkers() {
		CustomApiResult<QAModel> r = new QAService().qa("怎么填写报销单", "qa_lib", 1, "1", "", "u1");
		assertEquals(PAY, r.getData().getAnswer());
		assertEquals("报销流程", r.getData().getRefFileList().get(0).getName());
		// The reference URL must be a share link carrying a shareId.
		assertTrue(r.getData().getRefFileList().get(0).getUrl().contains("shareId="));
		// The qa call is also logged per user in the log route's t_qa_userbehavior table, so at
		// least one row for u1 with operation qa must exist.
		long used = DB.query(DBRoute.of("log"), "select count(1) from t_qa_userbehavior where fusername = ? and fopname = ?",
				new Object[] { "u1", "qa" }, rs -> rs.next() ? rs.getLong(1) : 0L);
		assertTrue(used > 0);
	}

	@Test
	void pollingStreamsTheAnswerAndAFollowUpGoesThroughTheSummary() {
		// the marker ########<id>######## spans several streamed pieces
		assertEquals(PAY + "|报销流程", poll("怎么填写报销单", "req1", "s1"));
		// This rule answers the rewrite prompt, matched up to the user's last question, with a
		// standalone question about leave. The follow-up 那请假呢 in session s1 must then retrieve the
		// leave piece.
		Console.run("llm 改写成一个不依赖上下文.*用户最后的问题：\\s*(.*) => 请假怎么申请");
		try {
			assertEquals("请假要在系统里提交请假申请|请假流程", poll("那请假呢", "req2", "s1"));
		} finally {
			Console.run("llm clear");
		}
		// An empty library number gives error code 102, and an empty question gives error code
		// 103.
		assertEquals("102", new QAService().qaPolling("问题", "", "req3", 4, "", "", 0, "").getErrorCode());
		assertEquals("103", new QAService().qaPolling("", "qa_lib", "req4", 4, "", "", 0, "").getErrorCode());
	}

	@Test
	void feedbackIsStoredWithItsTypeAndFiles() {
		long file = (Long) BusinessDataServiceHelper.loadSingle("knl_corpus", "id", new QFilter("number", "=", "qa_pay").toArray()).getPkValue();
		// Feedback of type C with two reasons: they must be stored joined by a comma in fdbktype,
		// and the file id must be stored in the first entry row.
		new QAService().qaFeedback("QAR_T1", "怎么报销", "填报销单", "C", "qa_lib", Collections.singletonList(file), 1, "3",
				Arrays.asList("答非所问", "不完整"), "没说审批", 0L, "u1");
		DynamicObject saved = BusinessDataServiceHelper.loadSingle("bos_qaresult", "id", new QFilter("billno", "=", "QAR_T1").toArray());
		assertEquals("C", saved.getString("type"));
		assertEquals("答非所问,不完整", saved.getString("fdbktype"));
		assertEquals("qa_lib", saved.getDynamicObject("grouptype").getString("number"));
		assertEquals(file, saved.getDynamicObjectCollection("entryentity").get(0).getLong("file_id"));
	}

	@Test
	void theAnswerCardShowsTheAnswerAndItsLikeIsStored() {
		String out = Console.run("action kd.bos.gptas.qa.client.QAAction QA_DISP_qa_lib question=怎么填写报销单", "open last");
		assertTrue(out.contains("answer: " + PAY) && out.contains("txttitle=报销流程"), out);
		out = Console.run("click resyes");
		// A like disables its button and is stored as a t_knl_qaresult row of type B for this
		// question, and exactly one such row is expected.
		assertTrue(out.contains("resyes.enabled: false"), out);
		assertTrue(Console.run("link entryentity 0").contains("open url: "));
		long likes = DB.query(DBRoute.of("sys"), "select count(1) from t_knl_qaresult where ftype = 'B' and fuserinput = ?",
				new Object[] { "怎么填写报销单" }, rs -> rs.next() ? rs.getLong(1) : 0L);
		assertEquals(1L, likes);
		Console.run("close");
	}

	@Test
	void theServletStreamsLinesAndAnErrorLine() throws Exception {
		// Each streamed line is one JSON object whose data.llmValue holds a piece of the answer,
		// and the last line has isEnd true.
		String[] lines = post("kapi/v2/devgptas/qastream", "{requestId:'rs1', question:'怎么填写报销单', number:'qa_lib'}").split("\n");
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(JSON.parseObject(line).getJSONObject("data").getString("llmValue"));
		}
		assertTrue(lines.length > 1 && lines[lines.length - 1].contains("\"isEnd\":true"));
		// Unlike qa and poll, the servlet stream keeps the ######## marker in the joined text
		// after the chunk text.
		assertTrue(text.toString().startsWith(PAY + "########"), text.toString());
		// An unknown library and a blank body each give one JSON reply with status false, which is
		// trimmed before parsing.
		String error = post("kapi/v2/devgptas/qastream", "{requestId:'rs2', question:'怎么填写报销单', number:'no_lib'}");
		assertEquals(Boolean.FALSE, JSON.parseObject(error.trim()).getBoolean("status"), error);
		error = post("kapi/v2/devgptas/qastream", " ");
		assertEquals(Boolean.FALSE, JSON.parseObject(error.trim()).getBoolean("status"), error);
	}

	@Test
	void theRemoteClientAsksThroughTheGateway() {
		// These writes store the remote-client settings as application parameters: the switch,
		// this server's own URL, a user, client credentials and an account. String values are
		// wrapped in quotes, while enableapi stays a bare true.
		for (String[] p : new String[][] { { "enableapi", "true" }, { "qaapi_url", "\"" + kd.bos.url.UrlService.getDomainContextUrl() + "\"" }, { "qaapi_username", "\"administrator\"" },
				{ "qaapi_clientId", "\"gptas\"" }, { "qaapi_clientSecret", "\"gptas-secret\"" }, { "qaapi_accountId", "\"1001\"" } }) {
			Seed.save("bos_app_param", "{appid:'3V/T0S8J3=5O', param:'" + p[0] + "', value:'" + p[1] + "'}");
		}
		try {
			// The client built from those parameters must return the same answer as the direct
			// call.
			assertEquals(PAY, QAClient.create().qa("怎么填写报销单", "qa_lib", "").getAnswer());
		} finally {
			// Deleting every parameter of that app id afterwards leaves the remote settings out of
			// the other tests.
			kd.bos.data.BusinessDataWriter.delete("bos_app_param", new QFilter("appid", "=", "3V/T0S8J3=5O").toArray());
		}
	}

	/** A POST to the gateway with a token, as a client of the platform's OpenAPI sends it. */
	static String post(String path, String body) throws Exception {
		// The token request itself is sent with no token, using the same client id and secret that
		// the remote-client test stores.
		String token = JSON.parseObject(send("kapi/oauth2/getToken", "{client_id:'gptas', client_secret:'gptas-secret'}", null))
				.getJSONObject("data").getString("access_token");
		return send(path, body, token);
	}

	private static String send(String path, String body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(kd.bos.url.UrlService.getDomainContextUrl() + "/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// Only the token request goes without the access_token header.
		if (token != null) {
			c.setRequestProperty("access_token", token);
		}
		try (OutputStream out = c.getOutputStream()) {
			// Bodies are written as relaxed single-quoted JSON and re-serialised here; a blank
			// body is sent as it is instead of being parsed.
			out.write((body.trim().isEmpty() ? body : JSON.parseObject(body).toJSONString()).getBytes(StandardCharsets.UTF_8));
		}
		// HttpURLConnection throws on an error status here, so the error cases depend on the
		// servlet sending its error JSON with a success status.
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
