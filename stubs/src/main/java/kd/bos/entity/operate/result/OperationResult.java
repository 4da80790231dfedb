// Stand-in: the platform's operation result: the objects done and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}
}
