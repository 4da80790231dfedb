// Stand-in: the platform's list of an entity: the rows of its list fields ("listFields" and the
// list's own "listColumns" in the entity's metadata) under the list filter, the plug-ins' filters
// and, for a tree list ("tree": {"entity", "field"}), the focused node; selection, operations on
// the selected rows (the export operations only raise beforeExportFile), and in lookup mode the
// return of the picked rows.
package standin.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.db.Metadata;
import standin.db.Operations;
import standin.db.Orm;

/**
 * Keeps the list's rows in memory, re-read by each load, and holds the selection as indexes into
 * those rows, so every load clears it. Tree nodes are rebuilt from the group entity on open and on
 * refresh.
 */
public class ListView extends FormView implements IListView, ITreeModel {
	public static final String ROOT = "0";
	private final ListShowParameter lsp;
	private final String entity;
	private final List<QFilter> treeFilter = new ArrayList<>();
	private DynamicObjectCollection rows = new DynamicObjectCollection();
	private final List<Integer> selected = new ArrayList<>();

	public ListView(ListShowParameter lsp, FormView parent) {
		super(lsp, parent, lsp.getBillFormId());
		this.lsp = lsp;
		this.entity = lsp.getBillFormId();
	}

	@Override
	protected BasedataEntityType entityType() {
		return new BasedataEntityType(fsp.getFormId(), null);
	}

	@Override
	protected List<String> pluginNames() {
		JSONArray names = meta.getJSONArray("listPlugins");
		return names == null ? new ArrayList<String>() : names.toJavaList(String.class);
	}

	@Override
	void open() {
		request(() -> {
			JSONObject tree = meta.getJSONObject("tree");
			if (tree != null) {
				EventObject e = new EventObject(this);
				fire(p -> {
					if (p instanceof AbstractTreeListPlugin) {
						((AbstractTreeListPlugin) p).initializeTree(e);
					}
				});
				buildTree(tree);
			}
			load();
			bind();
		});
	}

	private void buildTree(JSONObject tree) {
		TreeView view = getControl("treeview");
		view.deleteAllNodes();
		TreeNode root = new TreeNode("", ROOT, "全部");
		root.setIsOpened(true);
		view.addNode(root);
		List<QFilter> filters = new ArrayList<>(lsp.getTreeFilterParameter().getQFilters());
		filters.addAll(treeFilter);
		List<DynamicObject> groups = Orm.load(Metadata.type(tree.getString("entity")), filters.toArray(new QFilter[0]));
		List<DynamicObject> pending = new ArrayList<>(groups);
		while (!pending.isEmpty()) {
			int before = pending.size();
			for (DynamicObject g : new ArrayList<>(pending)) {
				long parentId = g.getLong("parent_id");
				String parent = parentId == 0 || view.find(String.valueOf(parentId)) == null && !contains(groups, parentId)
						? ROOT : String.valueOf(parentId);
				if (view.find(parent) != null) {
					TreeNode node = new TreeNode(parent, String.valueOf(g.getPkValue()), g.getString("name"));
					node.setLongNumber(g.getString("longnumber"));
					view.addNode(node);
					pending.remove(g);
				}
			}
			if (pending.size() == before) {
				break;
			}
		}
	}

	private static boolean contains(List<DynamicObject> groups, long id) {
		for (DynamicObject g : groups) {
			if (Long.valueOf(id).equals(g.getPkValue())) {
				return true;
			}
		}
		return false;
	}

	/** Fires an event on the plug-ins that are list plug-ins. */
	private void fireList(Consumer<AbstractListPlugin> event) {
		fire(p -> {
			if (p instanceof AbstractListPlugin) {
				event.accept((AbstractListPlugin) p);
			}
		});
	}

	/** Reads the rows again under the filters. */
	void load() {
		List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
		BasedataEntityType type = Metadata.type(entity);
		if (lsp.isLookUp() && type.getProperties().containsKey("status")) {
			filters.add(new QFilter("status", "=", "C"));
		}
		SetFilterEvent e = new SetFilterEvent(this, filters);
		fireList(p -> p.setFilter(e));
		JSONObject tree = meta.getJSONObject("tree");
		String focus = tree == null ? null : (String) ((TreeView) getControl("treeview")).getTreeState().getFocusNode().get("id");
		if (focus != null && !ROOT.equals(focus)) {
			filters.add(new QFilter(tree.getString("field"), "=", Long.valueOf(focus)));
		}
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
		fireList(p -> p.beforeCreateListDataProvider(args));
		ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
		List<String> fields = new ArrayList<>(Collections.singletonList("id"));
		JSONArray listFields = meta.getJSONArray("listFields");
		for (String f : listFields != null ? listFields.toJavaList(String.class) : java.util.Arrays.asList("number", "name")) {
			if (listFields != null || type.getProperties().containsKey(f)) {
				fields.add(f);
			}
		}
		Map<String, String> columns = new LinkedHashMap<>();
		JSONObject own = meta.getJSONObject("listColumns");
		if (own != null) {
			for (String c : own.keySet()) {
				columns.put(c, own.getString(c));
			}
		}
		provider.init(entity, String.join(",", fields), filters, columns);
		// Only the first 200 rows are read and there is no paging, unlike the platform's list,
		// which pages through all matching rows.
		rows = provider.getData(0, 200);
		selected.clear();
	}

	/** Used by the console: the user selects rows by index or by primary key. */
	public void select(List<String> keys) {
		selected.clear();
		for (String k : keys) {
			int index = -1;
			for (int i = 0; i < rows.size(); i++) {
				if (String.valueOf(rows.get(i).getPkValue()).equals(k)) {
					index = i;
				}
			}
			if (index < 0) {
				index = Integer.parseInt(k);
			}
			if (index >= rows.size()) {
				throw new IllegalArgumentException("no row " + k);
			}
			selected.add(index);
		}
	}

	/** Used by the console: the user focuses a node of the list's tree, which filters the rows. */
	public void focusTree(String nodeId) {
		request(() -> {
			((TreeView) getControl("treeview")).focus(nodeId);
			load();
		});
	}

	@Override
	protected OperationResult write(String type, String operateKey, String entityId, FormOperate op) {
		OperationResult result = new OperationResult();
		switch (type) {
		case "new": {
			BillShowParameter bill = new BillShowParameter();
			bill.setFormId(entity);
			bill.setStatus(OperationStatus.ADDNEW);
			showForm(bill);
			break;
		}
		case "refresh":
			if (meta.containsKey("tree")) {
				String focus = (String) ((TreeView) getControl("treeview")).getTreeState().getFocusNode().get("id");
				buildTree(meta.getJSONObject("tree"));
				if (focus != null && ((TreeView) getControl("treeview")).find(focus) != null) {
					((TreeView) getControl("treeview")).focus(focus);
				}
			}
			load();
			break;
		case "exportlist":
		case "export":
			fireList(p -> p.beforeExportFile(new BeforeExportFileEvent(this)));
			break;
		case "returndata":
			returnDataToParent(getSelectedRows());
			close();
			break;
		case "close":
			close();
			break;
		default: {
			if (!Operations.WRITES.contains(type)) {
				break;
			}
			List<Object> pks = new ArrayList<>();
			for (int i : selected) {
				pks.add(rows.get(i).getPkValue());
			}
			List<DynamicObject> objects = Orm.loadByIds(Metadata.type(entity), pks);
			result = Operations.execute(operateKey, entity, objects.toArray(new DynamicObject[0]), op.getOption());
			report(operateKey, result);
			load();
			break;
		}
		}
		return result;
	}

	@Override
	protected String operationEntity() {
		return entity;
	}

	@Override
	public Object getFocusRowPkId() {
		return selected.isEmpty() ? null : rows.get(selected.get(0)).getPkValue();
	}

	@Override
	public String getBillFormId() {
		return entity;
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection list = new ListSelectedRowCollection();
		for (int i : selected) {
			DynamicObject row = rows.get(i);
			list.add(new ListSelectedRow(row.getPkValue(), text(row, "number"), text(row, "name")));
		}
		return list;
	}

	private static String text(DynamicObject row, String field) {
		return row.containsProperty(field) ? row.getString(field) : null;
	}

	@Override
	public List<QFilter> getTreeFilter() {
		return treeFilter;
	}

	@Override
	public List<String> describe() {
		List<String> lines = super.describe();
		for (int i = 0; i < rows.size(); i++) {
			lines.add("rows[" + i + "]: " + Render.row(rows.get(i)));
		}
		if (!selected.isEmpty()) {
			lines.add("selected rows: " + selected);
		}
		return lines;
	}

	@Override
	protected String kind() {
		return "list of " + entity + (lsp.isLookUp() ? ", lookup" : "");
	}
}
