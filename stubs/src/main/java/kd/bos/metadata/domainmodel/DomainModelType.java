// Stand-in: the platform's designer model type (e.g. "BillFormModel"): its categories of element
// types, read from /domainmodel/<name>.json ({"categories": [{"id", "name", "elements": [{"id",
// "name", "class"}]}]}).
package kd.bos.metadata.domainmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import standin.Resources;

public class DomainModelType {
	private static final Map<String, DomainModelType> TYPES = new ConcurrentHashMap<>();
	private final List<Category> categories = new ArrayList<>();
	private final Map<String, ElementType> elementTypes = new LinkedHashMap<>();

	public static DomainModelType getDomainModelType(String name) {
		return TYPES.computeIfAbsent(name, n -> {
			String text = Resources.text("/domainmodel/" + n + ".json");
			if (text == null) {
				throw new IllegalArgumentException("no domain model type " + n);
			}
			return new DomainModelType(JSON.parseObject(text));
		});
	}

	private DomainModelType(JSONObject def) {
		for (Object c : def.getJSONArray("categories")) {
			JSONObject cat = (JSONObject) c;
			List<ElementType> list = new ArrayList<>();
			JSONArray elements = cat.getJSONArray("elements");
			for (int i = 0; i < elements.size(); i++) {
				JSONObject e = elements.getJSONObject(i);
				ElementType type = new ElementType(e.getString("id"), e.getString("name") == null ? null
						: new LocaleString(e.getString("name")), e.getString("class"));
				list.add(type);
				elementTypes.put(type.getId(), type);
			}
			categories.add(new Category(cat.getString("id"), new LocaleString(cat.getString("name")), list));
		}
	}

	public List<Category> getCategories() {
		return categories;
	}

	public Map<String, ElementType> getElementTypes() {
		return elementTypes;
	}

	public ElementType getElementType(String id) {
		return elementTypes.get(id);
	}
}
