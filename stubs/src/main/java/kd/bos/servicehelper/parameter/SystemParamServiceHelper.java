// Stand-in: the platform's application parameters, as the parameter form stored them
// (entity bos_app_param: one row per application and parameter, the value as JSON).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SystemParamServiceHelper {
	private SystemParamServiceHelper() {
	}

	public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_app_param", "param,value",
				new QFilter("appid", "=", param.getAppId()).toArray())) {
			values.put(row.getString("param"), JSON.parse(row.getString("value")));
		}
		return values;
	}

	public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
		AppParam app = new AppParam();
		app.setAppId(param.getAppId());
		Map<String, String> values = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : loadAppParameterFromCache(app).entrySet()) {
			values.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}
		return values;
	}
}
