/*
 * Handles GPT actions whose name starts with QA_RECOM. It gathers recommended follow-up questions
 * and returns the URL of a follow-up form that receives them. invokeAction writes the action into
 * params and asks getRecomendQa for questions. It then serializes the questions, plus an optional
 * third pipe-separated segment, back into params. The whole map is embedded as the form's
 * actionparams. getRecomendQa loads RecommendQAService implementations through the service loader
 * and keeps results only from GPTRecommendQA.
 */
package kd.bos.gptas.qa.recommend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.script.npm.gpt.service.IRecomendQAService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.gptas.km.IFrameUtil;
import kd.bos.gptas.qa.recommend.impl.GPTRecommendQA;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.spi.ServiceLoader;

public class RecomendQAAction implements IGPTAction, IRecomendQAService {

	private static final Log logger = LogFactory.getLog(RecomendQAAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> result = new HashMap<>(16);
		// Any other action yields an empty map, so the caller gets no followup_qa entry.
		if (action.startsWith("QA_RECOM")) {
			// Example: "QA_RECOM|lib01|P001" splits into three parts, and the third, P001, is
			// later stored as proccess.
			String[] actionParts = action.split("\\|");
			// params is changed in place, and action must be set before the services run because
			// RetrievalRecommendQA reads it.
			params.put("action", action);
			List<String> questions = getRecomendQa(params);
			params.put("action", action);
			// The list travels as a JSON string; RecommendQAFormPlugin.initialize parses it back
			// into a list.
			params.put("recommend.question", SerializationUtils.toJsonString(questions));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bos_followup_qa");
			// action第三段为流程编号，没有时不携带此参数
			if (actionParts.length >= 3) {
				params.put("proccess", actionParts[2]);
			}
			formShowParameter.setCustomParam("actionparams", SerializationUtils.toJsonString(params));
			result.put("followup_qa", IFrameUtil.buildUrl(160, formShowParameter));
		}
		return result;
	}

	@Override
	public List<String> getRecomendQa(Map<String, String> params) {
		List<String> questions = new ArrayList<>();
		// 当大模型不能回答时不推荐相关提问
		String answer = params.get("answer");
		// An answer containing either localized phrase gets no recommendations, while a blank
		// answer still goes on to the services.
		if (StringUtils.isNotBlank(answer)
				&& (answer.contains(ResManager.loadKDString("不知道", "RecomendQAAction_0", "bos-devportal-gptas")) || answer
						.contains(ResManager.loadKDString("这个问题我还需要学习", "RecomendQAAction_1", "bos-devportal-gptas")))) {
			return questions;
		}
		List<RecommendQAService> recommendServices = ServiceLoader.load(RecommendQAService.class);
		// 目前只使用GPTRecommendQA
		for (RecommendQAService qaService : recommendServices) {
			if (!(qaService instanceof GPTRecommendQA)) {
				continue;
			}

			// After three or more questions are collected, later services are skipped, but one
			// call may still add more than three.
			if (questions.size() >= 3) {
				continue;
			}

			questions.addAll(qaService.generateRecoAnswer(params));
		}
		return questions;
	}
}
