// Stand-in: the listener of removals from a selected-values list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
	void RemoveClick(F7SelectedListRemoveEvent evt);
}
