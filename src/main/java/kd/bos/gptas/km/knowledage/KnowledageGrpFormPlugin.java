/*
 * Drives the knowledge group form, which always opens modally. A group opened in edit status is
 * shown as an editable bill with its dirty flag cleared. New groups, and groups being saved or
 * submitted, take their type from the parent view's page cache. Save and submit also set status
 * "C", the status ImportOptionFormPlugin requires when listing groups. After a successful save,
 * the form switches to edit status and refreshes.
 */
package kd.bos.gptas.km.knowledage;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 知识分组表单插件
 *
 */
public class KnowledageGrpFormPlugin extends AbstractFormPlugin{
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
	}

	@Override
	public void afterBindData(EventObject e) {
		OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.EDIT.equals(operationStatus)) {
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
			// Clearing the flag keeps the freshly loaded values from counting as unsaved edits.
			this.getModel().setDataChanged(false);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The form must have a parent view, which is dereferenced here.
		IPageCache pageCache = this.getView().getParentView().getPageCache();
		String type = pageCache.get("type");
		if (StringUtils.isNotBlank(type)) {
			this.getModel().setValue("type", type);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) source;
			String opKey = operate.getOperateKey();
			if ("save".equals(opKey) || "submit".equals(opKey)) {
				IPageCache pageCache = this.getView().getParentView().getPageCache();
				String type = pageCache.get("type");
				// Here any non-null cached type is written, while afterCreateNewData skips blank
				// values.
				if (type != null) {
					this.getModel().setValue("type", type);
				}
				this.getModel().setValue("status", "C");
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if ("save".equals(operateKey)) {
			// The form stays in its current status when the save fails.
			if (operationResult.isSuccess()) {
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
				this.getView().updateView();
			}
		}
	}
}
