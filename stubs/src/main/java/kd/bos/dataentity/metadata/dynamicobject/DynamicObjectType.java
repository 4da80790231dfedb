// Stand-in: the platform's dynamic entity type: named properties, the table that stores it
// (blank for a form's own model or a query row) and, for an entry, the type it belongs to.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final String table;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private DynamicObjectType parent;

	public DynamicObjectType(String name, String table) {
		this.name = name;
		this.table = table;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getAlias() {
		return table;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public void addProperty(DynamicProperty property) {
		properties.add(property);
		if (property.getItemType() != null) {
			property.getItemType().parent = this;
		}
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
