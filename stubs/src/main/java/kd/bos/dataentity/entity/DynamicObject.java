// Stand-in: the platform's dynamic data object: values by property name, typed getters,
// basedata references (read and written also as "<name>_id", loaded on first read),
// entries and multi-basedata as collections.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.db.Orm;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			DynamicProperty dp = (DynamicProperty) p;
			values.put(dp.getName(), Orm.defaultValue(dp));
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public boolean containsProperty(String name) {
		return type.getProperties().containsKey(name);
	}

	public Object getPkValue() {
		return values.get("id");
	}

	private DynamicProperty property(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
		}
		return p;
	}

	/** The basedata property that "name" reads as its id ("group_id"), or null. */
	private DynamicProperty idOf(String name) {
		if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
			DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
			if (p != null && p.isBasedata()) {
				return p;
			}
		}
		return null;
	}

	public Object get(String name) {
		DynamicProperty ref = idOf(name);
		if (ref != null) {
			Object id = values.get(ref.getName() + "_id");
			return id == null ? 0L : id;
		}
		DynamicProperty p = property(name);
		if (p.isBasedata() && values.get(name) == null) {
			Object id = values.get(name + "_id");
			if (id != null && !Long.valueOf(0L).equals(id)) {
				values.put(name, Orm.loadReference(p.getRefEntity(), id));
			}
		}
		return values.get(name);
	}

	public void set(String name, Object value) {
		DynamicProperty ref = idOf(name);
		if (ref != null) {
			values.put(name, Orm.toLongOrNull(value));
			values.put(ref.getName(), null);
			return;
		}
		DynamicProperty p = property(name);
		if (p.isBasedata()) {
			DynamicObject obj = value instanceof DynamicObject ? (DynamicObject) value : null;
			values.put(name + "_id", obj != null ? Orm.toLongOrNull(obj.getPkValue()) : Orm.toLongOrNull(value));
			values.put(name, obj);
		} else {
			values.put(name, Orm.convert(p, value));
		}
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		Long l = Orm.toLongOrNull(v);
		return l == null ? 0L : l;
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object v = Orm.convertTo("boolean", get(name));
		return v != null && (Boolean) v;
	}

	public Date getDate(String name) {
		return (Date) Orm.convertTo("date", get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
