// Stand-in: the platform's listener called before a basedata field's picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
