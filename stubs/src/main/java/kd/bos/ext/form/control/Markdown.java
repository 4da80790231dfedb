// Stand-in: a markdown editor: its text and whether it edits or previews.
package kd.bos.ext.form.control;

import java.util.List;

import kd.bos.form.control.Control;
import standin.form.FormView;

public class Markdown extends Control {
	public static final String Edit = "edit";
	public static final String Preview = "preview";
	private String text = "";
	private String modelType = Edit;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		((FormView) view).action(key, "setText", text);
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	@Override
	public void describe(List<String> lines) {
		lines.add(key + ".mode: " + modelType);
		lines.add(key + ".text: " + standin.form.Render.value(text));
	}
}
