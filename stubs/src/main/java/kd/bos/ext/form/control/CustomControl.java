// Stand-in: a custom control (a front-end component): the data the server sends it is recorded and
// becomes a client action; its events reach the form as custom events (the console's `event`).
package kd.bos.ext.form.control;

import java.util.List;

import kd.bos.form.control.Control;
import standin.form.FormView;
import standin.form.Render;

public class CustomControl extends Control {
	private Object data;

	public void setData(Object data) {
		this.data = data;
		((FormView) view).action(key, "setData", data);
	}

	@Override
	public void describe(List<String> lines) {
		if (data != null) {
			lines.add(key + ".data: " + Render.value(data));
		}
	}
}
