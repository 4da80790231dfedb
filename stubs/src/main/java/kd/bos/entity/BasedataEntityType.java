// Stand-in: the platform's main entity type (every entity here is built as one), with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataEntityType extends DynamicObjectType {

	public BasedataEntityType(String name, String table) {
		super(name, table);
	}

	/** The entity and its entries by name. */
	public Map<String, DynamicObjectType> getAllEntities() {
		Map<String, DynamicObjectType> all = new LinkedHashMap<>();
		all.put(getName(), this);
		for (IDataEntityProperty p : getProperties()) {
			if ("entry".equals(((DynamicProperty) p).getKind())) {
				all.put(p.getName(), ((DynamicProperty) p).getItemType());
			}
		}
		return all;
	}

	/** A property of the entity or of one of its entries. */
	public IDataEntityProperty findProperty(String name) {
		for (DynamicObjectType t : getAllEntities().values()) {
			if (t.getProperties().containsKey(name)) {
				return t.getProperty(name);
			}
		}
		return null;
	}
}
