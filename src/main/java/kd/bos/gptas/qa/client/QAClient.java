/*
 * Defines question answering against a knowledge base, its polling variant and answer feedback. It
 * also provides a factory that picks the local or remote implementation from application
 * parameters.
 */
package kd.bos.gptas.qa.client;

import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 *  知识问答专用接口
 *  本地环境，如果没有开通通用服务，请联系给专用服务提供方开通通用服务权限（账户id/AppId）
 */

public interface QAClient
{
	String GPTAS_APP_ID = "3V/T0S8J3=5O";


	/**
	 * 知识检索
	 */
	public QAModel qa(String question,String corpusNumber,String chatSessionId);

	
	public LLMAPIMsg qaPolling(String question, String corpusNumber, String requestId, Integer clientType, String userType,
			String chatSessionId, Integer promptTemplateType, String uid);


	/**
	 * 识库检索反馈
	 */
	public void qaFeedback(String billNo,String question,String answer,String type,String corpusNumber, List<Long> knlIds,
			Integer clientType, String userType, List<String> fdbkType, String fdbkDesc, Long assistantId);
	
	
	/**
	 * Loads the app parameters and custom parameters from cache on every call. Only a Boolean true
	 * under enableapi selects the remote client, which is built from the qaapi_ custom parameters.
	 * A missing key or any other value falls back to the local implementation.
	 */
	public static QAClient create()
	{
		AppParam appParam = new AppParam();
		appParam.setAppId(GPTAS_APP_ID);
		// Parameters are read for the root org reported by the parameter service.
		appParam.setOrgId(((IParameterHelperService) ServiceSvcFactory
				.getService(IParameterHelperService.class)).getParamRootOrgId());
		Map<String, Object> mapParamter = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
		
		AppCustomParam appCustomParam = new AppCustomParam();
		appCustomParam.setAppId(GPTAS_APP_ID);
		Map<String, String> mapCustomParamter = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
		
		if(Boolean.TRUE.equals(mapParamter.get("enableapi")))
		{
			return new QAClientRemoteImpl(mapCustomParamter.get("qaapi_url"),mapCustomParamter.get("qaapi_username"),
					mapCustomParamter.get("qaapi_clientId"),
					mapCustomParamter.get("qaapi_clientSecret"),
					mapCustomParamter.get("qaapi_accountId"));
		}
		else
		{
			return new QAClientLocalImpl();
		}
	}
}
