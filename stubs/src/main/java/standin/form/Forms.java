// Stand-in: the platform's session of pages: the open pages by id, the current one (the page the
// console acts on), opening forms and lists, and the log of what the pages showed and did, which
// the console prints after each command.
package standin.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import standin.db.Metadata;

public final class Forms {
	private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
	private static final List<String> LOG = new ArrayList<>();
	private static FormView current;
	/** the last URL an action returned or a page opened, for the console's `open last` */
	public static volatile String lastUrl;

	private Forms() {
	}

	public static synchronized FormView page(String pageId) {
		return pageId == null ? null : PAGES.get(pageId);
	}

	public static synchronized FormView current() {
		return current;
	}

	public static synchronized void setCurrent(FormView view) {
		current = view;
	}

	static String formIdOf(FormShowParameter p) {
		return p instanceof ListShowParameter ? "list " + ((ListShowParameter) p).getBillFormId() : p.getFormId();
	}

	/** Opens a form or list as a page of the parent (null: a page of its own) and makes it current; an open page is made current. */
	public static FormView open(FormShowParameter p, FormView parent) {
		synchronized (Forms.class) {
			if (PAGES.containsKey(p.getPageId())) {
				current = PAGES.get(p.getPageId());
				return current;
			}
		}
		FormView view;
		if (p instanceof ListShowParameter) {
			if (p.getFormId() == null) {
				p.setFormId("bos_list");
			}
			view = new ListView((ListShowParameter) p, parent);
		} else if (Metadata.exists(p.getFormId()) && Metadata.file(p.getFormId()).containsKey("appParam")) {
			view = new ParamView(p, parent);
		} else if (p instanceof BaseShowParameter || stored(p.getFormId())) {
			view = new BillView(p, parent);
		} else {
			view = new FormView(p, parent, p.getFormId());
		}
		synchronized (Forms.class) {
			PAGES.put(view.getPageId(), view);
			current = view;
		}
		view.open();
		return view;
	}

	/** Whether the form's model is an entity stored in the database (a bill or basedata form). */
	static boolean stored(String formId) {
		return Metadata.exists(formId) && (Metadata.file(formId).containsKey("table") || Metadata.file(formId).containsKey("entity"))
				&& Metadata.type(formId).getAlias() != null;
	}

	static synchronized boolean remove(FormView view) {
		if (PAGES.remove(view.getPageId()) == null) {
			return false;
		}
		if (current == view) {
			current = view.parent;
		}
		return true;
	}

	/** A message pushed to a page: kept on the page, printed by the console. */
	public static void push(String pageId, String content) {
		FormView page = page(pageId);
		String text = "push: " + Render.value(content);
		if (page != null) {
			page.note(text);
		} else {
			log(null, text);
		}
	}

	public static void log(FormView view, String text) {
		synchronized (LOG) {
			LOG.add("[" + (view == null ? "-" : view.formId) + "] " + text);
		}
	}

	/** What was logged since the last call. */
	public static List<String> drain() {
		synchronized (LOG) {
			List<String> list = new ArrayList<>(LOG);
			LOG.clear();
			return list;
		}
	}
}
