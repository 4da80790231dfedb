// Stand-in: the platform's operation validator: validate() checks dataEntities and adds errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public abstract void validate();

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message));
	}

	/** Used by the stand-in operation engine. */
	public List<OperateErrorInfo> run(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
		validate();
		return errors;
	}
}
