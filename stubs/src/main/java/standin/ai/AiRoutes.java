// Stand-in: the gateway routes of the platform's AI services that the code calls in local mode
// (gpt.local.enable): the prompt call, the prompt call with history and the embedding call.
package standin.ai;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.id.ID;
import standin.gateway.Gateway;

public final class AiRoutes {
	private AiRoutes() {
	}

	public static void register() {
		Gateway.route("/kapi/v2/gai/prompt/syncCall", req -> {
			JSONObject res = new JSONObject();
			res.put("requestId", ID.genStringId());
			try {
				String answer = GaiPromptService.answer(req.getString("promptNumber"), req.getString("input"),
						req.getJSONObject("varParams"), req.getString("chatSessionId"));
				res.put("errCode", 0);
				res.put("status", true);
				res.put("message", "");
				res.put("data", new JSONObject().fluentPut("llmValue", answer).fluentPut("referenceInfos", ""));
			} catch (RuntimeException e) {
				res.put("errCode", 500);
				res.put("status", false);
				res.put("message", e.getMessage());
			}
			return res;
		});
		Gateway.route("/kapi/v2/kdtest/gai/promptSyncCallUseHistory", req -> wrap(
				new GaiPromptService().syncCallUseHistoryMsg(req.getString("chatSessionId"), req.getString("promptNumber"),
						req.getString("input"), req.getJSONObject("varParams"))));
		Gateway.route("/kapi/v2/kdtest/aicc/gptas_synccall", req -> {
			Map<String, String> context = new HashMap<>();
			context.put("stream", "false");
			return wrap(new AiccService().syncService(context, req.getString("indexmethod"), req.getString("text")));
		});
	}

	/** A custom API's answer: {errorCode, data: {result}}. */
	private static JSONObject wrap(Object result) {
		return new JSONObject().fluentPut("errorCode", "0").fluentPut("data", new JSONObject().fluentPut("result", result));
	}
}
