/*
 * Answers questions by calling QAService directly in the same process and unwrapping its
 * CustomApiResult. Feedback is recorded as a usage count and then saved through QAUtil.
 */
package kd.bos.gptas.qa.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.gptas.qa.webapi.QAService;
import kd.bos.gptas.utils.QaUserTrackUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;

public class QAClientLocalImpl implements QAClient
{

	@SuppressWarnings("unused")
	private static final Log logger = LogFactory.getLog(QAClientLocalImpl.class);


	/**
	 * 知识检索
	 */
	public QAModel qa(String question,String corpusNumber,String chatSessionId)
	{
		// Passes client type 4, an empty user type and the current user id as uid, and returns
		// getData() from the result.
		CustomApiResult<QAModel> result = new QAService().qa(question,corpusNumber,4,"",chatSessionId,String.valueOf(RequestContext.get().getCurrUserId()));
		return result.getData();
	}


	/**
	 * 识库检索反馈
	 */
	public void qaFeedback(String billNo,String question,String answer,String type,String corpusNumber, List<Long> knlIds,
			Integer clientType, String userType, List<String> fdbkType, String fdbkDesc, Long assistantId)
	{
		QaUserTrackUtil.recordUserAction("qaFeedback", 0, "", ""); //记录使用次数
		Map<String, String> params = new HashMap<String, String>(16);
		params.put("question", question);
		params.put("answer", answer);
		// The action string follows the QA_DISP_ prefix format that QAAction parses.
		params.put("action", "QA_DISP_"+corpusNumber);
		params.put("billno", billNo);

		// knlIds must be non-null, because the ArrayList copy constructor rejects null. The copy
		// widens the element type to Object for saveQAResult.
		List<Object> list = new ArrayList<Object>( knlIds);
		QAUtil.saveQAResult(params,assistantId,type,clientType,list,fdbkType,fdbkDesc);
	}


	@Override
	public LLMAPIMsg qaPolling(String question, String corpusNumber, String requestId, Integer clientType,
			String userType, String chatSessionId, Integer promptTemplateType, String uid)
	{
		CustomApiResult<LLMAPIMsg> result = new QAService().qaPolling(question,corpusNumber,requestId,clientType,userType,chatSessionId,promptTemplateType,uid);
		// A failed status becomes a RuntimeException carrying the service message.
		if(result.isStatus())
		{
			return result.getData();
		}
		else
		{
			throw new RuntimeException(result.getMessage()); 
		}
	}
}
