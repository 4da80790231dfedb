// Stand-in: the platform's helper that builds the parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
	private ShowFormHelper() {
	}

	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
		ListShowParameter p = new ListShowParameter();
		p.setBillFormId(formId);
		p.setLookUp(true);
		p.setMultiSelect(isMultiSelect);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}
}
