// Stand-in: the platform's prompt service (ai/gai GaiPromptService). The prompt is the gai_prompt
// row's template (by id or number) with {{input}} and the variables put in; a chat session's
// earlier turns go before it. The answer comes from the language-model stand-in. The async calls
// answer at once with a task id, then call the service their call-back info names with the answer
// in pieces, the last with isEnd.
package standin.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import standin.Services;

public class GaiPromptService {
	private static final int PIECE = 6;
	private static final Map<String, List<String>> HISTORY = new ConcurrentHashMap<>();

	private static DynamicObject prompt(Object prompt) {
		String key = String.valueOf(prompt);
		DynamicObject row = BusinessDataServiceHelper.loadSingle("gai_prompt", "template",
				new QFilter(key.matches("\\d+") ? "id" : "number", "=", key).toArray());
		if (row == null) {
			throw new IllegalArgumentException("prompt not found: " + key);
		}
		return row;
	}

	/** The answer to the prompt (by id or number) for the input, remembered in the session when one is given. */
	@SuppressWarnings("unchecked")
	public static String answer(Object prompt, String input, Object vars, String chatSessionId) {
		String text = prompt(prompt).getString("template");
		text = text.contains("{{input}}") ? text.replace("{{input}}", input) : text + "\n" + input;
		Map<String, Object> values = vars instanceof String ? JSON.parseObject((String) vars) : (Map<String, Object>) vars;
		for (Map.Entry<String, Object> v : values == null ? new HashMap<String, Object>().entrySet() : values.entrySet()) {
			text = text.replace("{{" + v.getKey() + "}}", String.valueOf(v.getValue()));
		}
		List<String> history = chatSessionId == null || chatSessionId.isEmpty() ? null
				: HISTORY.computeIfAbsent(chatSessionId, k -> new ArrayList<>());
		String full = history == null || history.isEmpty() ? text : String.join("\n", history) + "\n" + text;
		String reply = LanguageModel.reply(full);
		if (history != null) {
			history.add("用户：" + input.replace("\n", " "));
			history.add("助手：" + reply.replace("\n", " "));
		}
		return reply;
	}

	private static Map<String, Object> result(boolean status, String errMsg, Map<String, Object> data) {
		Map<String, Object> r = new HashMap<>();
		r.put("status", status);
		r.put("errMsg", errMsg);
		r.put("data", data);
		return r;
	}

	private static Map<String, Object> sync(Object promptId, String input, Object vars, String chatSessionId) {
		String taskId = ID.genStringId();
		Map<String, Object> data = new HashMap<>();
		data.put("task_id", taskId);
		try {
			data.put("llmValue", answer(promptId, input, vars, chatSessionId));
			return result(true, "", data);
		} catch (RuntimeException e) {
			return result(false, e.getMessage(), data);
		}
	}

	public Map<String, Object> syncCall(Object promptId, String input, Object vars) {
		return sync(promptId, input, vars, null);
	}

	public Map<String, Object> syncCallUseHistoryMsg(String chatSessionId, Object promptId, String input, Object vars) {
		return sync(promptId, input, vars, chatSessionId);
	}

	public Map<String, Object> asyncCall(Map<String, String> callBackInfo, Boolean stream, Object promptId, String input, Object vars) {
		return async(callBackInfo, null, promptId, input, vars);
	}

	public Map<String, Object> asyncCallUseHistoryMsg(Map<String, String> callBackInfo, String chatSessionId, Boolean stream,
			Object promptId, String input, Object vars) {
		return async(callBackInfo, chatSessionId, promptId, input, vars);
	}

	private static Map<String, Object> async(Map<String, String> callBackInfo, String chatSessionId, Object promptId, String input, Object vars) {
		String taskId = ID.genStringId();
		Map<String, Object> data = new HashMap<>();
		data.put("task_id", taskId);
		try {
			prompt(promptId);
		} catch (RuntimeException e) {
			return result(false, e.getMessage(), data);
		}
		ThreadPools.executeOnce("gai-prompt-" + taskId, () -> {
			String reply;
			try {
				Thread.sleep(200);
				reply = answer(promptId, input, vars, chatSessionId);
			} catch (RuntimeException | InterruptedException e) {
				callBack(callBackInfo, piece(false, e.getMessage(), taskId, 0, true, ""));
				return;
			}
			int seq = 0;
			for (int i = 0; i < reply.length() || seq == 0; i += PIECE) {
				String part = reply.substring(i, Math.min(reply.length(), i + PIECE));
				callBack(callBackInfo, piece(true, "", taskId, seq++, i + PIECE >= reply.length(), part));
			}
		});
		return result(true, "", data);
	}

	private static Map<String, Object> piece(boolean status, String errMsg, String taskId, int seqNo, boolean isEnd, String llmValue) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("taskId", taskId);
		data.put("seqNo", seqNo);
		data.put("isEnd", isEnd);
		data.put("llmValue", llmValue);
		Map<String, Object> r = result(status, errMsg, data);
		r.put("errCode", status ? "0" : "500");
		return r;
	}

	private static void callBack(Map<String, String> info, Map<String, Object> response) {
		Services.invoke(info.get("serviceName"), info.get("methodName"), response);
	}
}
