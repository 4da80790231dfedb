// Stand-in: the console's form commands: what the user's browser does on the platform's pages.
package standin.form;

import java.net.URLDecoder;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import standin.ConsoleHost;

public final class FormCommands {
	private FormCommands() {
	}

	public static void register(ConsoleHost host) {
		ControlCommands.register(host);
		host.register("open", FormCommands::open);
		host.register("list", args -> Forms.open(list(args), Forms.current()));
		host.register("close", args -> view().close());
		host.register("back", args -> Forms.setCurrent(view().parent));
		host.register("set", FormCommands::set);
		host.register("entry", args -> {
			String[] a = args.split("\\s+");
			view().request(() -> view().model.createNewEntryRow(a[0]));
		});
		host.register("click", args -> view().click(args));
		host.register("item", args -> {
			FormView v = view();
			v.request(() -> v.fire(p -> p.itemClick(new kd.bos.form.control.events.ItemClickEvent(v, args))));
			com.alibaba.fastjson.JSONObject ops = v.meta.getJSONObject("ops");
			if (ops != null && ops.containsKey(args)) {
				v.invokeOperation(ops.getString(args));
			}
		});
		host.register("op", args -> view().invokeOperation(args));
		host.register("select", args -> list().select(Arrays.asList(args.split("\\s+"))));
		host.register("row", FormCommands::row);
		host.register("link", FormCommands::link);
		host.register("tab", args -> {
			FormView v = view();
			v.selectTab(tabOf(v, args), args);
		});
		host.register("tree", FormCommands::tree);
		host.register("upload", FormCommands::upload);
		host.register("pagecache", args -> {
			String[] a = args.split("\\s+", 2);
			new PageCache(view().getPageId()).put(a[0], a.length > 1 ? a[1] : "");
		});
		host.register("callback", args -> view().addClientCallBack(args));
		host.register("event", args -> {
			String[] a = args.split("\\s+", 2);
			FormView v = view();
			v.request(() -> v.fire(p -> p.customEvent(new kd.bos.form.events.CustomEventArgs(v, a[0], a.length > 1 ? a[1] : ""))));
		});
	}

	static FormView view() {
		FormView v = Forms.current();
		if (v == null) {
			throw new IllegalStateException("no form open");
		}
		return v;
	}

	private static ListView list() {
		if (!(view() instanceof ListView)) {
			throw new IllegalStateException("the current page is not a list");
		}
		return (ListView) view();
	}

	/** `list <entity> [lookup]`: the entity's list, or its lookup list as a picker opens it. */
	private static ListShowParameter list(String args) {
		String[] a = args.trim().split("\\s+");
		ListShowParameter p = a.length > 1 && "lookup".equals(a[1]) ? kd.bos.form.ShowFormHelper.createShowListForm(a[0], false)
				: new ListShowParameter();
		p.setBillFormId(a[0]);
		return p;
	}

	/**
	 * `open <formId> [pk]`: a form opened by the user, new or by primary key, as a page of the current one;
	 * `open <url>`: the page a URL names by byPageId, opened from the form config cached for it, or the
	 * object a share link names (shareId), for viewing; `open last`: the URL last returned or opened.
	 */
	private static void open(String args) throws Exception {
		String[] a = args.split("\\s+");
		if (a[0].contains("?") || "last".equals(a[0])) {
			openUrl("last".equals(a[0]) ? Forms.lastUrl : a[0]);
			return;
		}
		FormShowParameter p;
		if (Forms.stored(a[0])) {
			BillShowParameter bill = new BillShowParameter();
			if (a.length > 1) {
				bill.setPkId(Long.valueOf(a[1]));
				bill.setStatus(OperationStatus.EDIT);
			}
			p = bill;
		} else {
			p = new FormShowParameter();
		}
		p.setFormId(a[0]);
		Forms.open(p, Forms.current());
	}

	private static void openUrl(String url) throws Exception {
		java.util.Map<String, String> query = new java.util.HashMap<>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				query.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String shareId = query.get("shareId");
		if (shareId != null) {
			String[] share = kd.bos.share.ShareUrlService.resolve(shareId);
			if (share == null) {
				throw new IllegalArgumentException("share link unknown or expired: " + url);
			}
			FormShowParameter p = Forms.stored(share[0]) ? new BillShowParameter() : new FormShowParameter();
			if (p instanceof BillShowParameter) {
				((BillShowParameter) p).setPkId(Long.valueOf(share[1]));
			}
			p.setFormId(share[0]);
			p.setStatus(OperationStatus.VIEW);
			p.setShareId(shareId);
			p.setCustomParam("pkId", share[1]);
			Forms.open(p, Forms.current());
			return;
		}
		String pageId = query.get("byPageId");
		if (pageId == null) {
			throw new IllegalArgumentException("no byPageId in " + url);
		}
		JSONObject config = JSON.parseObject(new PageCache(pageId).get("formconfig"));
		if (config == null) {
			throw new IllegalArgumentException("no form config for page " + pageId);
		}
		FormShowParameter p = new FormShowParameter();
		p.setPageId(pageId);
		p.setFormId(config.getString("formId"));
		p.setCustomParams(config.getJSONObject("customParams"));
		Forms.open(p, Forms.current());
	}

	/** `set <field> <value> [row]`; \n in the value is a line break; a control that holds text (Markdown) takes it too. */
	private static void set(String args) {
		FormView v = view();
		String[] a = args.split("\\s+", 2);
		String key = a[0];
		String value = a.length > 1 ? a[1] : "";
		int row = -1;
		int space = value.lastIndexOf(' ');
		if (space > 0 && value.substring(space + 1).matches("\\d+") && v.model.getDataEntityType().getProperty(key) == null) {
			row = Integer.parseInt(value.substring(space + 1));
			value = value.substring(0, space);
		}
		String text = value.replace("\\n", "\n").replace("\\t", "\t");
		if (!v.isEnabled(key)) {
			throw new IllegalStateException(key + " is locked or hidden");
		}
		if (v.fieldKind(key) == null) {
			kd.bos.form.control.Control c = v.getControl(key);
			try {
				c.getClass().getMethod("setText", String.class).invoke(c, text);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("no field " + key + " on " + v.formId);
			}
			return;
		}
		int r = row;
		v.request(() -> v.model.setValue(key, text.isEmpty() ? null : text, r));
	}

	private static void row(String args) {
		String[] a = args.split("\\s+");
		FormView v = view();
		int row = Integer.parseInt(a[1]);
		v.request(() -> {
			EntryGrid grid = v.getControl(a[0]);
			grid.selectRows(row);
			for (RowClickEventListener l : grid.listeners(RowClickEventListener.class)) {
				l.entryRowClick(new RowClickEvent(grid, row));
			}
		});
	}

	private static void link(String args) {
		String[] a = args.split("\\s+");
		FormView v = view();
		int row = Integer.parseInt(a[1]);
		v.request(() -> {
			EntryGrid grid = v.getControl(a[0]);
			for (HyperLinkClickListener l : grid.listeners(HyperLinkClickListener.class)) {
				l.hyperLinkClick(new HyperLinkClickEvent(grid, row));
			}
		});
	}

	/** The tab control that holds a tab page: the metadata's "tabs": {"<tab>": [pages]}. */
	private static String tabOf(FormView v, String page) {
		com.alibaba.fastjson.JSONObject tabs = v.meta.getJSONObject("tabs");
		if (tabs != null) {
			for (String tab : tabs.keySet()) {
				if (tabs.getJSONArray(tab).contains(page)) {
					return tab;
				}
			}
		}
		throw new IllegalArgumentException("no tab page " + page + " on " + v.formId);
	}

	/**
	 * `upload <key> <file>`: the file goes to the temp file cache; a button's upload listeners get its
	 * url, an attachment panel adds it and gives a map with name, url and size; upload, then afterUpload.
	 */
	private static void upload(String args) throws java.io.IOException {
		String[] a = args.split("\\s+", 2);
		FormView v = view();
		java.io.File f = new java.io.File(a[1]);
		Object url;
		try (java.io.InputStream in = new java.io.FileInputStream(f)) {
			url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(f.getName(), in, 7200);
		}
		kd.bos.form.control.Control c = v.getControl(a[0]);
		if (c instanceof kd.bos.form.control.AttachmentPanel) {
			java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
			m.put("name", f.getName());
			m.put("url", url);
			m.put("size", f.length());
			((kd.bos.form.control.AttachmentPanel) c).getAttachmentData().add(m);
			url = m;
		}
		kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(c, new Object[] { url });
		v.request(() -> c.listeners(kd.bos.form.control.events.UploadListener.class).forEach(l -> l.upload(e)));
		v.request(() -> c.listeners(kd.bos.form.control.events.UploadListener.class).forEach(l -> l.afterUpload(e)));
	}

	/** `tree <key> focus|check|uncheck <nodeId>` */
	private static void tree(String args) {
		String[] a = args.split("\\s+");
		FormView v = view();
		if ("focus".equals(a[1]) && v instanceof ListView && "treeview".equals(a[0])) {
			((ListView) v).focusTree(a[2]);
			return;
		}
		v.request(() -> {
			TreeView tree = v.getControl(a[0]);
			if ("focus".equals(a[1])) {
				tree.focus(a[2]);
				return;
			}
			boolean on = "check".equals(a[1]);
			tree.check(a[2], on);
			for (TreeNodeCheckListener l : tree.listeners(TreeNodeCheckListener.class)) {
				l.treeNodeCheck(new TreeNodeCheckEvent(tree, a[2], on));
			}
		});
	}
}
