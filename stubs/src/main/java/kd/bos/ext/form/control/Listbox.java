// Stand-in: a list box control: its items and the one last clicked.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
	private final List<ListboxItem> items = new ArrayList<>();
	private String selected;

	public void addListboxClickListener(ListboxClickListener listener) {
		addListener(listener);
	}

	public void addItems(List<ListboxItem> list) {
		items.addAll(list);
	}

	/** Used by the stand-in form engine: the user clicks an item. */
	public void select(String itemId) {
		for (ListboxItem i : items) {
			if (i.getId().equals(itemId)) {
				selected = itemId;
				return;
			}
		}
		throw new IllegalArgumentException("no item " + itemId + " in " + key);
	}

	@Override
	public void describe(List<String> lines) {
		if (!items.isEmpty()) {
			lines.add(key + ".items: " + items + (selected == null ? "" : ", selected " + selected));
		}
	}
}
