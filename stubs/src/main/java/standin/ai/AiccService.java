// Stand-in: the platform's embedding service (ai/aicc AiccService). No model can be had, so the
// vector of a text is computed from it: its characters and character pairs hashed into the index
// method's dimension and normalised, so texts that share words are near. An input longer than
// the setting embedding.maxlength (default 8000 characters) is refused, as a model's limit would.
package standin.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.id.ID;
import standin.Settings;

public class AiccService {

	public static int dimension(String indexMethod) {
		switch (indexMethod) {
		case "AZURE_EMBEDDING_ADA_002":
			return 1536;
		case "BAIDU_EMBEDDING_V1":
			return 384;
		case "KINGDEE_EMBEDDING":
			return 768;
		default:
			throw new IllegalArgumentException("unknown index method " + indexMethod);
		}
	}

	public static List<Float> embed(String text, int dimension) {
		float[] v = new float[dimension];
		String s = text.toLowerCase().replaceAll("\\s+", " ").trim();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != ' ') {
				v[Math.floorMod(s.substring(i, i + 1).hashCode(), dimension)] += 1f;
			}
			if (i + 1 < s.length()) {
				v[Math.floorMod(s.substring(i, i + 2).hashCode() * 31 + 7, dimension)] += 2f;
			}
		}
		double norm = 0;
		for (float f : v) {
			norm += f * f;
		}
		List<Float> list = new ArrayList<>(dimension);
		for (float f : v) {
			list.add(norm == 0 ? 0f : (float) (f / Math.sqrt(norm)));
		}
		return list;
	}

	/** The embeddings of {"input": [texts]} as {errorCode, message, id, result: {data: [{embedding}], usage}}. */
	public Map<String, String> syncService(Map<String, String> context, String indexMethod, String params) {
		Map<String, String> result = new HashMap<>();
		result.put("id", ID.genStringId());
		List<String> input = JSON.parseObject(params).getJSONArray("input").toJavaList(String.class);
		int max = Settings.getInt("embedding.maxlength", 8000);
		List<Object> data = new ArrayList<>();
		int tokens = 0;
		for (String text : input) {
			if (text == null || text.length() > max) {
				result.put("errorCode", "400");
				result.put("message", "input is empty or longer than " + max + " characters");
				return result;
			}
			JSONObject item = new JSONObject(new LinkedHashMap<>());
			item.put("index", data.size());
			item.put("embedding", embed(text, dimension(indexMethod)));
			data.add(item);
			tokens += text.length();
		}
		JSONObject body = new JSONObject(new LinkedHashMap<>());
		body.put("data", data);
		body.put("usage", new JSONObject().fluentPut("prompt_tokens", tokens).fluentPut("total_tokens", tokens));
		result.put("errorCode", "0");
		result.put("message", "");
		result.put("result", body.toJSONString());
		return result;
	}
}
