// Stand-in: the platform's parameter for showing a bill, with its bill status.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
	private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}
}
