package kd.bos.gptas.embedaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * Base of the designer's embed actions, constructed with the action params: the designer page
 * (PAGE_ID), its form metadata from the page cache "current_metadata" and the items of the
 * params' controlIds (comma-separated), in that order.
 */
public abstract class AbstractSetPropertyAction {
	protected Map<String, Object> formmeta;
	protected List<Map<String, Object>> controlIdList = new ArrayList<>();

	@SuppressWarnings("unchecked")
	protected AbstractSetPropertyAction(Map<String, String> params) {
		// Fails at once when the page is not open in this session.
		IFormView designerView = SessionManager.getCurrent().getView(params.get("PAGE_ID"));
		if (designerView == null) {
			throw new IllegalArgumentException("no designer page " + params.get("PAGE_ID"));
		}
		Map<String, Object> content = SerializationUtils.fromJsonString(designerView.getPageCache().get("current_metadata"), Map.class);
		if (content == null) {
			throw new IllegalStateException("no current_metadata on page " + params.get("PAGE_ID"));
		}
		formmeta = (Map<String, Object>) content.get("formmeta");
		String ids = params.get("controlIds");
		// Missing controlIds gives an empty list, not an error.
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			// Each id is trimmed, so "a, b" matches both items; an unknown id adds nothing, and a
			// repeated id adds its items twice.
			controlIdList.addAll(MetadataUtil.getItemListByFilter(formmeta, item -> id.trim().equals(item.get("Id"))));
		}
	}
}
