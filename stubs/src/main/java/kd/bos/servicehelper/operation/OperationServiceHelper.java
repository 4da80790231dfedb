// Stand-in: the platform's operation service: runs an operation with its plug-ins (standin.db.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.db.Operations;

public final class OperationServiceHelper {
	private OperationServiceHelper() {
	}

	public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objects, OperateOption option) {
		return Operations.execute(operateKey, entity, objects, option);
	}
}
