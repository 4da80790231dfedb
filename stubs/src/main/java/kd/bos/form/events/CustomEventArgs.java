// Stand-in: an event a custom control sends to the server.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String eventName;
	private final String eventArgs;

	public CustomEventArgs(Object source, String eventName, String eventArgs) {
		super(source);
		this.eventName = eventName;
		this.eventArgs = eventArgs;
	}

	public String getEventName() {
		return eventName;
	}

	public String getEventArgs() {
		return eventArgs;
	}
}
