// Stand-in: the platform's wrapper of an object handed to validators.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
