// Stand-in: a control of a form: its key, its view and the listeners plug-ins add to it in this
// request. Subclasses record what the code sets, for the console's `show`.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
	protected String key;
	protected IFormView view;
	private final List<Object> listeners = new ArrayList<>();

	/** Used by the stand-in form engine. */
	public void bind(IFormView view, String key) {
		this.view = view;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener listener) {
		addListener(listener);
	}

	protected void addListener(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** The listeners of a kind, for the stand-in form engine. */
	public <T> List<T> listeners(Class<T> kind) {
		List<T> list = new ArrayList<>();
		for (Object l : listeners) {
			if (kind.isInstance(l)) {
				list.add(kind.cast(l));
			}
		}
		return list;
	}

	public void clearListeners() {
		listeners.clear();
	}

	/** The control's state as lines "key: value" for the console's `show`; none by default. */
	public void describe(List<String> lines) {
	}
}
