// Stand-in: an upload of files to a control: each url is a text (a button's) or a map with name and url
// (an attachment panel's).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object[] urls;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}
}
