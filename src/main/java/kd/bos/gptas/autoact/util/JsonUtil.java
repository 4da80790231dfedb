/*
 * Static helper that serializes any value to a JSON string with fastjson, passing the given
 * features through.
 */
package kd.bos.gptas.autoact.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JsonUtil {
	private JsonUtil() {
	}

	public static String toJSONString(Object value, SerializerFeature... features) {
		return JSON.toJSONString(value, features);
	}
}
