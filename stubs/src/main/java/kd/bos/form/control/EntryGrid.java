// Stand-in: an entry grid with its selected rows and row colours.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
	private int[] selected = new int[0];
	private final Map<Integer, String> colors = new TreeMap<>();

	public void addRowClickListener(RowClickEventListener listener) {
		addListener(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		addListener(listener);
	}

	public int[] getSelectRows() {
		return selected.clone();
	}

	public void selectRows(int row) {
		selected = new int[] { row };
	}

	public void setRowBackcolor(String color, int[] rows) {
		for (int r : rows) {
			colors.put(r, color);
		}
	}

	@Override
	public void describe(List<String> lines) {
		if (selected.length > 0) {
			lines.add(key + ".selected: " + Arrays.toString(selected));
		}
		for (Map.Entry<Integer, String> c : colors.entrySet()) {
			lines.add(key + "[" + c.getKey() + "].color: " + c.getValue());
		}
	}
}
