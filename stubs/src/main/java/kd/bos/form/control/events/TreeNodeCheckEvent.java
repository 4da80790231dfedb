// Stand-in: the check or uncheck of a tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String nodeId;
	private final boolean checked;

	public TreeNodeCheckEvent(Object source, String nodeId, boolean checked) {
		super(source);
		this.nodeId = nodeId;
		this.checked = checked;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public boolean getChecked() {
		return checked;
	}
}
