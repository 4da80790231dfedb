// Stand-in: a basedata field's editor.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends TextEdit {
	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		addListener(listener);
	}
}
