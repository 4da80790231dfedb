// Stand-in: the platform's bill and basedata form: its data is an object of the entity, new or
// loaded by the primary key of its show parameter, with a bill status.
package standin.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import standin.db.Orm;

public class BillView extends FormView implements IBillView {

	public BillView(FormShowParameter fsp, FormView parent) {
		super(fsp, parent, fsp.getFormId());
	}

	@Override
	protected void loadData() {
		Object pk = fsp instanceof BaseShowParameter ? ((BaseShowParameter) fsp).getPkId() : null;
		if (pk == null || "".equals(pk)) {
			super.loadData();
			return;
		}
		DynamicObject found = Orm.loadOne(model.getDataEntityType(), pk);
		if (found == null) {
			throw new IllegalArgumentException("no " + formId + " " + pk);
		}
		model.setData(found);
		if (fsp.getStatus() == OperationStatus.ADDNEW) {
			fsp.setStatus(OperationStatus.EDIT);
		}
		if (fsp instanceof BillShowParameter && ((BillShowParameter) fsp).getBillStatus() == BillOperationStatus.ADDNEW) {
			((BillShowParameter) fsp).setBillStatus(fsp.getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT);
		}
	}

	@Override
	protected kd.bos.entity.operate.result.OperationResult write(String type, String operateKey, String entity,
			kd.bos.form.operate.FormOperate op) {
		kd.bos.entity.operate.result.OperationResult result = super.write(type, operateKey, entity, op);
		if (result.isSuccess() && !result.getSuccessPkIds().isEmpty()) {
			// files uploaded to the bill's attachment panels belong to the saved bill
			for (kd.bos.form.control.Control c : controls().values()) {
				if (c instanceof kd.bos.form.control.AttachmentPanel) {
					List<Map<String, Object>> files = new ArrayList<>();
					for (Map<String, Object> file : ((kd.bos.form.control.AttachmentPanel) c).getAttachmentData()) {
						if (file.put("saved", true) == null) {
							files.add(file);
						}
					}
					kd.bos.servicehelper.AttachmentServiceHelper.upload(entity, result.getSuccessPkIds().get(0), c.getKey(), files);
				}
			}
			if (fsp.getStatus() == OperationStatus.ADDNEW) {
				fsp.setStatus(OperationStatus.EDIT);
				if (getBillStatus() == BillOperationStatus.ADDNEW) {
					setBillStatus(BillOperationStatus.EDIT);
				}
			}
		}
		return result;
	}

	@Override
	public void setBillStatus(BillOperationStatus status) {
		if (fsp instanceof BillShowParameter) {
			((BillShowParameter) fsp).setBillStatus(status);
		}
	}

	@Override
	public BillOperationStatus getBillStatus() {
		return fsp instanceof BillShowParameter ? ((BillShowParameter) fsp).getBillStatus() : null;
	}

	@Override
	protected String kind() {
		return "bill " + getBillStatus() + ", " + fsp.getStatus();
	}
}
