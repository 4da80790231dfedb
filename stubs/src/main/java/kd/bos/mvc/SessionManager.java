// Stand-in: the platform's session of pages (standin.form.Forms).
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.form.Forms;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getView(String pageId) {
		return Forms.page(pageId);
	}

	public IFormView getViewNoPlugin(String pageId) {
		return Forms.page(pageId);
	}
}
