// Stand-in: the platform's collection of entry or multi-basedata rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType itemType;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}
}
