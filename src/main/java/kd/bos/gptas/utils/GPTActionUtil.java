package kd.bos.gptas.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Helpers of the GPT actions: the JSON object in a model reply, and starting a process in the side bar.
 */
public class GPTActionUtil {
	private static final Log logger = LogFactory.getLog(GPTActionUtil.class);

	private GPTActionUtil() {
	}

	/**
	 * The JSON object in a model reply: the span from the first "{" to the last "}", so text or a
	 * code fence around it is left out. A reply without one gives an empty object.
	 */
	public static JSONObject parseObject(String text) {
		// Example: "规则如下：```json {"a":1} ```" gives the span {"a":1}. If the only "}" comes before
		// the first "{", end < start and the result is an empty object.
		int start = text == null ? -1 : text.indexOf('{');
		int end = text == null ? -1 : text.lastIndexOf('}');
		// The substring end is exclusive, hence end + 1. A span that is not valid JSON still goes
		// to the fastjson parser.
		return start < 0 || end < start ? new JSONObject() : JSON.parseObject(text.substring(start, end + 1));
	}

	/**
	 * Starts the gai_process with the number in the side bar of the root page, with the input as its
	 * text; a service without the text argument is called with three.
	 */
	public static void startProcess(String processNumber, String rootPageId, String input) {
		// Read through the cache, so the lookup is by number only.
		DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache("gai_process",
				new QFilter[] { new QFilter("number", "=", processNumber) });
		// A missing process is logged and the caller gets no error.
		if (process == null) {
			logger.error("GaiService.startProcessInSideBar error, {} process not exists.", processNumber);
			return;
		}
		Map<String, String> params = new HashMap<>();
		// The input travels in params as well, so the three-argument form still receives it.
		params.put("input", input);
		long processId = process.getLong("id");
		try {
			DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "startProcessInSideBar",
					new Object[] { processId, rootPageId, params, input });
		} catch (RuntimeException e) {
			// The whole cause chain is searched. Only a NoSuchMethodException leads to the
			// three-argument retry. Any other failure is rethrown unchanged, and a failure of the
			// retry itself propagates.
			for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
				if (cause instanceof NoSuchMethodException) {
					DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "startProcessInSideBar",
							new Object[] { processId, rootPageId, params });
					return;
				}
			}
			throw e;
		}
	}
}
