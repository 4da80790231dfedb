// Stand-in: a combo field's editor with the items the code gives it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends TextEdit {
	private List<ComboItem> items = new ArrayList<>();

	public void setComboItems(List<ComboItem> items) {
		this.items = new ArrayList<>(items);
	}

	@Override
	public void describe(List<String> lines) {
		if (!items.isEmpty()) {
			StringBuilder s = new StringBuilder();
			for (ComboItem i : items) {
				s.append(s.length() > 0 ? ", " : "").append(i.getValue()).append('=').append(i.getCaption());
			}
			lines.add(key + ".items: " + s);
		}
	}
}
