// Stand-in: the event before a list exports its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeExportFileEvent(Object source) {
		super(source);
	}
}
