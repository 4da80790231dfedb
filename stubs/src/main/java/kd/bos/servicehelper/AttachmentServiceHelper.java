// Stand-in: the platform's attachment records of an object's attachment panel (entity
// bos_attachment); the files themselves are in the file service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AttachmentServiceHelper {
	private AttachmentServiceHelper() {
	}

	public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
		for (Map<String, Object> a : attachments) {
			DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
			o.set("entitynum", formId);
			o.set("billpkid", String.valueOf(pkId));
			o.set("attachkey", attachKey);
			o.set("name", a.get("name"));
			o.set("url", a.get("url"));
			o.set("size", a.get("size"));
			SaveServiceHelper.save(new DynamicObject[] { o });
		}
	}

	/** The attachments in upload order, as maps with name, url and size. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
		List<Map<String, Object>> list = new ArrayList<>();
		QFilter filter = new QFilter("entitynum", "=", formId).and(new QFilter("billpkid", "=", String.valueOf(pkId)))
				.and(new QFilter("attachkey", "=", attachKey));
		for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "name,url,size", filter.toArray(), "id")) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("name", row.get("name"));
			m.put("url", row.get("url"));
			m.put("size", row.get("size"));
			list.add(m);
		}
		return list;
	}
}
