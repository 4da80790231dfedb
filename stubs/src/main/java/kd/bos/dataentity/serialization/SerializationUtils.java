// Stand-in: the platform's JSON serialisation of beans and maps (kd.bos.dataentity.serialization), done with fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {
	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
	}

	public static <T> T fromJsonString(String json, Class<T> cls) {
		return json == null ? null : JSON.parseObject(json, cls);
	}
}
