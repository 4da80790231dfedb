// Stand-in: the platform's bill status.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
