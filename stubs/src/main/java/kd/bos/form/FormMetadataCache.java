// Stand-in: the platform's form metadata cache: a form's configuration from its metadata ("caption").
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import standin.db.Metadata;

public final class FormMetadataCache {
	private FormMetadataCache() {
	}

	public static FormConfig getFormConfig(String formId) {
		JSONObject meta = Metadata.file(formId);
		String caption = meta == null ? null : meta.getString("caption");
		return new FormConfig(new LocaleString(caption == null ? formId : caption));
	}
}
