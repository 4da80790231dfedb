// Stand-in: one changed value of a property-changed event.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
	private final int rowIndex;
	private final Object newValue;
	private final DynamicObject dataEntity;

	public ChangeData(int rowIndex, DynamicObject dataEntity, Object newValue) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
		this.newValue = newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getNewValue() {
		return newValue;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
