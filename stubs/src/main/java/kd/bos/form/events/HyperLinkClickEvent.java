// Stand-in: a click on a hyperlink field of an entry row.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, int rowIndex) {
		super(source);
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
