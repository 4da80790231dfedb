// Stand-in: the listener of toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
	default void itemClick(ItemClickEvent evt) {
	}
}
