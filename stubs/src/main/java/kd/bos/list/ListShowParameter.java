// Stand-in: the platform's parameter for showing a list of an entity, with its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
	/** Filters of a list or tree. */
	public static class FilterParameter {
		private final List<QFilter> qFilters = new ArrayList<>();

		public List<QFilter> getQFilters() {
			return qFilters;
		}
	}

	private String billFormId;
	private boolean lookUp;
	private final FilterParameter treeFilterParameter = new FilterParameter();
	private final FilterParameter listFilterParameter = new FilterParameter();

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	/**
	 * Empty in this stub, so the flag is dropped; the platform's list parameter keeps it to allow
	 * choosing several rows.
	 */
	public void setMultiSelect(boolean multiSelect) {
	}

	public void setShowApproved(boolean showApproved) {
	}

	public FilterParameter getTreeFilterParameter() {
		return treeFilterParameter;
	}

	public FilterParameter getListFilterParameter() {
		return listFilterParameter;
	}
}
