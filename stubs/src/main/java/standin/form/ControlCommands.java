// Stand-in: the console's commands on list boxes, search boxes and selected-values lists:
// `listbox <key> <itemId>`, `search <key> <text>`, `remove <key> [value]` (no value: remove all).
package standin.form;

import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import standin.ConsoleHost;

public final class ControlCommands {
	private ControlCommands() {
	}

	public static void register(ConsoleHost host) {
		host.register("listbox", args -> {
			String[] a = args.split("\\s+");
			FormView v = FormCommands.view();
			v.request(() -> {
				Listbox box = v.getControl(a[0]);
				box.select(a[1]);
				for (ListboxClickListener l : box.listeners(ListboxClickListener.class)) {
					l.listboxClick(new ListboxEvent(box, a[1]));
				}
			});
		});
		host.register("search", args -> {
			String[] a = args.split("\\s+", 2);
			FormView v = FormCommands.view();
			v.request(() -> {
				Search search = v.getControl(a[0]);
				for (SearchEnterListener l : search.listeners(SearchEnterListener.class)) {
					l.search(new SearchEnterEvent(search, a.length > 1 ? a[1] : ""));
				}
			});
		});
		host.register("remove", args -> {
			String[] a = args.split("\\s+", 2);
			FormView v = FormCommands.view();
			v.request(() -> {
				F7SelectedList list = v.getControl(a[0]);
				String value = a.length > 1 ? a[1] : null;
				list.remove(value);
				for (F7SelectedListRemoveListener l : list.listeners(F7SelectedListRemoveListener.class)) {
					l.RemoveClick(new F7SelectedListRemoveEvent(list, value));
				}
			});
		});
	}
}
