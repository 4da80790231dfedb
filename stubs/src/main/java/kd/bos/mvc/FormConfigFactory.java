// Stand-in: the platform's form configuration of a page opened by URL: what is needed to open the
// show parameter again (form id, custom parameters, caption).
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public final class FormConfigFactory {
	private FormConfigFactory() {
	}

	public static Map<String, Object> createConfig(FormShowParameter p) {
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("formId", p.getFormId());
		config.put("caption", p.getCaption());
		config.put("customParams", p.getCustomParams());
		return config;
	}
}
