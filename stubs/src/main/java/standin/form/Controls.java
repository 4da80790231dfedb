// Stand-in: the controls of a form: the class the metadata's "controls" names for a key (a simple
// name of a stand-in control or a class name), else an entry grid for an entry, an editor for a
// field, and a button for anything else. A tab starts on the first of its pages ("tabs").
package standin.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;

final class Controls {
	private static final Map<String, String> CLASSES = new HashMap<>();

	static {
		String[] names = { "kd.bos.form.control.Button", "kd.bos.form.control.Label", "kd.bos.form.field.TextEdit",
				"kd.bos.form.field.ComboEdit", "kd.bos.form.field.BasedataEdit", "kd.bos.form.container.Tab",
				"kd.bos.form.control.EntryGrid", "kd.bos.form.cardentry.CardEntry", "kd.bos.form.control.TreeView",
				"kd.bos.form.control.Search", "kd.bos.form.control.AttachmentPanel", "kd.bos.ext.form.control.Markdown",
				"kd.bos.ext.form.control.CustomControl", "kd.bos.ext.form.control.Listbox", "kd.bos.ext.form.control.Video",
				"kd.bos.list.F7SelectedList", "kd.bos.form.control.FormDesigner", "kd.bos.form.chart.PieChart",
				"kd.bos.form.chart.PointLineChart" };
		for (String n : names) {
			CLASSES.put(n.substring(n.lastIndexOf('.') + 1), n);
		}
	}

	private Controls() {
	}

	static Control create(FormView view, String key) {
		JSONObject controls = view.meta.getJSONObject("controls");
		String name = controls == null ? null : controls.getString(key);
		if (name == null && "treeview".equals(key) && view.meta.containsKey("tree")) {
			name = "TreeView";
		}
		if (name == null) {
			String kind = view.fieldKind(key);
			name = kind == null ? "Button" : "entry".equals(kind) ? "EntryGrid" : "basedata".equals(kind) ? "BasedataEdit" : "TextEdit";
		}
		String cls = CLASSES.containsKey(name) ? CLASSES.get(name) : name;
		try {
			Control c = (Control) Class.forName(cls).newInstance();
			JSONObject tabs = view.meta.getJSONObject("tabs");
			if (c instanceof kd.bos.form.container.Tab && tabs != null && tabs.containsKey(key)) {
				((kd.bos.form.container.Tab) c).setCurrentTab(tabs.getJSONArray(key).getString(0));
			}
			return c;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("control " + key + " of " + view.formId + ": " + cls, e);
		}
	}
}
