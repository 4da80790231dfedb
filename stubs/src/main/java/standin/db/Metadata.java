// Stand-in: the platform's designer metadata, kept as one JSON file per form or entity in
// /metadata/<number>.json (the project's in src/main/resources, the platform's in stubs).
// A file may name: "entity" (another file whose model it uses), "table", "fields" (name -> kind,
// or {"type", "entity", "column", "table"}), "entries" (name -> {"table", "fields"}), "plugins",
// "listPlugins", "operations", "controls" and what else the form engine reads.
// Kinds: text, locale, long, int, boolean, decimal, date, createtime, basedata, multibasedata;
// a field given as an object may name its "default".
// Columns are "f" + name (basedata "f" + name + "id"), entries have fentryid, fid, fseq,
// multi-basedata rows fpkid, fid, fbasedataid in the table "<table>_<name>" unless named.
package standin.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import standin.Resources;

public final class Metadata {
	private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
	private static final Map<String, BasedataEntityType> TYPES = new ConcurrentHashMap<>();

	private Metadata() {
	}

	/** The metadata file of a form or entity, or null when there is none. */
	public static JSONObject file(String number) {
		JSONObject meta = FILES.get(number);
		if (meta == null) {
			String text = Resources.text("/metadata/" + number + ".json");
			if (text == null) {
				return null;
			}
			meta = JSON.parseObject(text);
			FILES.put(number, meta);
		}
		return meta;
	}

	public static boolean exists(String number) {
		return file(number) != null;
	}

	/** The entity type of a form or entity; a file naming "entity" gives that entity's type. */
	public static BasedataEntityType type(String number) {
		BasedataEntityType type = TYPES.get(number);
		if (type != null) {
			return type;
		}
		JSONObject meta = file(number);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for " + number);
		}
		if (meta.containsKey("entity")) {
			type = type(meta.getString("entity"));
		} else {
			type = new BasedataEntityType(number, meta.getString("table"));
			addFields(type, meta.getJSONObject("fields"), meta.getString("table"));
			type.addProperty(new DynamicProperty("id", "long", "fid", null));
			JSONObject entries = meta.getJSONObject("entries");
			if (entries != null) {
				for (String name : entries.keySet()) {
					JSONObject entry = entries.getJSONObject(name);
					DynamicObjectType rowType = new DynamicObjectType(name, entry.getString("table"));
					rowType.addProperty(new DynamicProperty("id", "long", "fentryid", null));
					rowType.addProperty(new DynamicProperty("seq", "int", "fseq", null));
					addFields(rowType, entry.getJSONObject("fields"), entry.getString("table"));
					DynamicProperty p = new DynamicProperty(name, "entry", null, null);
					p.setItemType(rowType);
					type.addProperty(p);
				}
			}
		}
		TYPES.put(number, type);
		return type;
	}

	private static void addFields(DynamicObjectType type, JSONObject fields, String table) {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, Object> f : fields.entrySet()) {
			String name = f.getKey();
			JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
			String kind = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
			String ref = spec.getString("entity");
			String column = spec.getString("column");
			if (column == null) {
				column = "f" + name + ("basedata".equals(kind) ? "id" : "");
			}
			DynamicProperty p = new DynamicProperty(name, kind, "multibasedata".equals(kind) ? null : column, ref);
			p.setDefaultValue(spec.get("default"));
			if ("multibasedata".equals(kind)) {
				String rowTable = spec.getString("table");
				DynamicObjectType rowType = new DynamicObjectType(name,
						rowTable != null ? rowTable : table == null ? null : table + "_" + name);
				rowType.addProperty(new DynamicProperty("pkid", "long", "fpkid", null));
				rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", "fbasedataid", ref));
				p.setItemType(rowType);
			}
			type.addProperty(p);
		}
	}
}
