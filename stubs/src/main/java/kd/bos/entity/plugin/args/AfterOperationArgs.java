// Stand-in: the objects of an operation, after its write.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends BeforeOperationArgs {
	public AfterOperationArgs(DynamicObject[] dataEntities) {
		super(dataEntities);
	}
}
