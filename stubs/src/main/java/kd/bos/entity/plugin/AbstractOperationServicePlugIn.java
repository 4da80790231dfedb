// Stand-in: the platform's operation plug-in base; the stand-in operation engine calls its events in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {
	private OperateOption option;

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	public OperateOption getOption() {
		return option;
	}

	/** Used by the stand-in operation engine. */
	public void init(OperateOption option) {
		this.option = option;
	}
}
