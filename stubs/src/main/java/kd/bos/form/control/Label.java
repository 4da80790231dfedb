// Stand-in: a label; its text shows in `show`.
package kd.bos.form.control;

import java.util.List;

public class Label extends Control {
	private String text;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public void describe(List<String> lines) {
		if (text != null) {
			lines.add(key + ".text: " + text);
		}
	}
}
