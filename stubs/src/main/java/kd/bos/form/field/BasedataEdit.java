// Stand-in: a basedata field's editor.
package kd.bos.form.field;

public class BasedataEdit extends TextEdit {
	public void addBeforeF7SelectListener(Object listener) {
		addListener(listener);
	}
}
