// Stand-in: an operation as a form plug-in sees it before and after it runs.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
	private final String operateKey;
	private final String entityId;
	private final OperateOption option = OperateOption.create();

	protected AbstractOperate(String operateKey, String entityId) {
		this.operateKey = operateKey;
		this.entityId = entityId;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getEntityId() {
		return entityId;
	}

	public OperateOption getOption() {
		return option;
	}
}
