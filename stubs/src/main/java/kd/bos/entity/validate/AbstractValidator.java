// Stand-in: the platform's operation validator: validate() checks dataEntities and adds errors.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private OperateOption option;
	private String operateKey;
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public abstract void validate();

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(dataEntity.getBillPkId(), message));
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public OperateOption getOption() {
		return option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	/** Used by the stand-in operation engine. */
	public List<OperateErrorInfo> run(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
		this.dataEntities = dataEntities;
		this.option = option;
		this.operateKey = operateKey;
		validate();
		return errors;
	}
}
