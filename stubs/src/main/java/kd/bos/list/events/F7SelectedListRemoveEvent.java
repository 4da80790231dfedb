// Stand-in: a removal from a selected-values list: the value removed, null when all were.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object param;

	public F7SelectedListRemoveEvent(Object source, Object param) {
		super(source);
		this.param = param;
	}

	public Object getParam() {
		return param;
	}
}
