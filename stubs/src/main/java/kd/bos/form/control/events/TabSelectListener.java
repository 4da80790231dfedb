// Stand-in: the listener of tab selections.
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent evt);
}
