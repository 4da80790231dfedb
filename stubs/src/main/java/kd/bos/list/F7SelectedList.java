// Stand-in: the list of selected values beside a lookup: its items (a value is listed once); the
// user removes one or all of them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
	private final List<ValueTextItem> items = new ArrayList<>();

	public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
		addListener(listener);
	}

	public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
		addListener(listener);
	}

	public void addItems(List<ValueTextItem> list) {
		for (ValueTextItem i : list) {
			removeItem(i.getValue());
			items.add(i);
		}
	}

	public void removeItem(String value) {
		items.removeIf(i -> i.getValue().equals(value));
	}

	/** Used by the stand-in form engine: the user removes an item (null: all of them). */
	public void remove(String value) {
		if (value == null) {
			items.clear();
		} else if (!items.removeIf(i -> i.getValue().equals(value))) {
			throw new IllegalArgumentException("no item " + value + " in " + key);
		}
	}

	@Override
	public void describe(List<String> lines) {
		if (!items.isEmpty()) {
			lines.add(key + ".items: " + items);
		}
	}
}
