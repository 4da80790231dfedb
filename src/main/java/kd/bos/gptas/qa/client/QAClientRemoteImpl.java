/*
 * Implements question answering by posting JSON to the devgptas OpenAPI endpoints through one
 * OpenApiClient per instance. Each call serializes a map with fastjson, reads errorCode from the
 * Gson response and treats the string "0" as success. Failures are handled differently per method:
 * qa returns the message as the answer, qaFeedback only logs it, and qaPolling throws.
 */
package kd.bos.gptas.qa.client;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.gptas.openapi.OpenApiClient;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 通过调用REMOTE实现 QAClient 接口， 如果需要使用通用服务 GPT , 请联系相关人员开通
 */
public class QAClientRemoteImpl implements QAClient
{

	private static final Log logger = LogFactory.getLog(QAClientRemoteImpl.class);

	private OpenApiClient openApiClient;

	/**
	 * The credential map and the current request language are handed to the client builder as its
	 * data. The language is fixed at construction, so an instance keeps the language of the
	 * request that built it.
	 */
	public QAClientRemoteImpl(String url,String userName,String clientId,String clientSecret,String accountId)
	{
		Map<String,Object> data =new HashMap<>();
		
		data.put("username", userName);
		data.put("client_id", clientId);
		data.put("client_secret", clientSecret);
		data.put("accountId", accountId);
		data.put("language",RequestContext.get().getLang().toString());
		
		// 10*60*1000, 20*1000 and 20*10*1000 give keep-alive 600000, connect 20000 and read
		// 200000, with at most 20 idle connections.
		openApiClient = OpenApiClient.builder().
				keepAliveDuration(10*60*1000L).
				connectTimeout(20*1000L).
				readTimeout(20*10*1000L).
				maxIdleConnections(20).
				data( data).
				host(url).
				build();
	}

	/**
	 * 知识检索
	 */
	public QAModel qa(String question, String corpusNumber, String chatSessionId)
	{
		Map<String, String> msg = new HashMap<>(16);
		msg.put("question", question);
		msg.put("number", corpusNumber);
		msg.put("chatSessionId",chatSessionId);
		JsonObject jsonObject = openApiClient.requestPost("kapi/v2/devgptas/qa",JSON.toJSONString(msg));
		// errorCode is read with getAsString, so the response must contain it. Success is the
		// exact string "0".
		String errorCode = jsonObject.get("errorCode").getAsString();
		if ("0".equals(errorCode))
		{
			return JSON.parseObject(jsonObject.getAsJsonObject("data").toString(),QAModel.class);
		}
		else
		{
			// On failure the caller still gets a model, with the server message as its answer, so
			// errors show up as answer text.
			QAModel qaModel = new QAModel();
			qaModel.setAnswer(jsonObject.get("message").getAsString());
			return qaModel;
		}
	}



	/**
	 * 识库检索反馈
	 */
	public void qaFeedback(String billNo, String question, String answer, String type, String corpusNumber, List<Long> knlIds,
			Integer clientType, String userType, List<String> fdbkType, String fdbkDesc, Long assistantId)
	{
		Map<String, Object> msg = new HashMap<>(16);

		msg.put("billno", billNo);
		msg.put("question", question);
		msg.put("answer", answer);
		msg.put("type", type);
		// The corpus number is sent under the key grouptype.
		msg.put("grouptype", corpusNumber);
		msg.put("knlIds", knlIds);
		msg.put("clientType", clientType);
		msg.put("userType", userType);
		msg.put("assistantId", assistantId);
		JsonObject jsonObject = openApiClient.requestPost("kapi/v2/devgptas/qaFeedback", JSON.toJSONString(msg));
		String errorCode = jsonObject.get("errorCode").getAsString();
		// Feedback failures are only logged and the caller is not told.
		if (!"0".equals(errorCode))
		{
			logger.error(jsonObject.get("message").getAsString());
		}
	}



	@Override
	public LLMAPIMsg qaPolling(String question, String corpusNumber, String requestId, Integer clientType,
			String userType, String chatSessionId, Integer promptTemplateType, String uid)
	{
		Map<String, Object> msg = new HashMap<>(16);
		msg.put("question", question);
		msg.put("number", corpusNumber);
		msg.put("chatSessionId",chatSessionId);
		msg.put("requestId", requestId);
		msg.put("clientType", clientType);
		msg.put("userType", userType);
		msg.put("promptTemplateType", promptTemplateType);
		msg.put("uid", uid);
		JsonObject jsonObject = openApiClient.requestPost("kapi/v2/devgptas/qaPolling",JSON.toJSONString(msg));
		String errorCode = jsonObject.get("errorCode").getAsString();
		if ("0".equals(errorCode))
		{
			return JSON.parseObject(jsonObject.getAsJsonObject("data").toString(),LLMAPIMsg.class);
		}
		else
		{
			// Unlike qa, a polling failure throws with the server message.
			throw new RuntimeException(jsonObject.get("message").getAsString());
		}
	}
}
