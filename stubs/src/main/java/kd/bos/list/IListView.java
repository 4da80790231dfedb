// Stand-in: the platform's list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	Object getFocusRowPkId();

	String getBillFormId();

	ListSelectedRowCollection getSelectedRows();
}
