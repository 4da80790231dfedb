// Stand-in: a tree control: its nodes and the focused, selected and checked ones.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;

public class TreeView extends Control {
	/** The tree's state as the client reports it. */
	public class TreeState {
		public Map<String, Object> getFocusNode() {
			return map(find(focus));
		}

		public List<Map<String, Object>> getSelectedNodes() {
			List<Map<String, Object>> list = new ArrayList<>();
			for (String id : selected) {
				list.add(map(find(id)));
			}
			return list;
		}

		public List<String> getCheckedNodeIds() {
			return new ArrayList<>(checked);
		}
	}

	private final List<TreeNode> roots = new ArrayList<>();
	private String focus;
	private final List<String> selected = new ArrayList<>();
	private final List<String> checked = new ArrayList<>();
	private boolean multi;

	public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
		addListener(listener);
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public void addNode(TreeNode node) {
		TreeNode parent = find(node.getParentid());
		if (parent != null) {
			parent.addChild(node);
		} else {
			roots.add(node);
		}
	}

	public void addNodes(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			addNode(n);
		}
	}

	public void deleteAllNodes() {
		roots.clear();
		focus = null;
		selected.clear();
		checked.clear();
	}

	public void deleteNodes(List<String> ids) {
		for (String id : ids) {
			TreeNode n = find(id);
			TreeNode parent = n == null ? null : find(n.getParentid());
			if (parent != null && parent.getChildren() != null) {
				parent.getChildren().remove(n);
			} else {
				roots.remove(n);
			}
			selected.remove(id);
			checked.remove(id);
		}
	}

	public void checkNodes(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			if (!checked.contains(n.getId())) {
				checked.add(n.getId());
			}
		}
	}

	public void uncheckNode(String id) {
		checked.remove(id);
	}

	public void uncheckNodes(List<String> ids) {
		checked.removeAll(ids);
	}

	public TreeState getTreeState() {
		return new TreeState();
	}

	public TreeNode find(String id) {
		for (TreeNode r : roots) {
			TreeNode n = r.getTreeNode(id, Integer.MAX_VALUE);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	private static Map<String, Object> map(TreeNode node) {
		return node == null ? new JSONObject() : (JSONObject) JSON.toJSON(node);
	}

	/** Used by the stand-in form engine: the user focuses (selects) a node. */
	public void focus(String id) {
		if (find(id) == null) {
			throw new IllegalArgumentException("no node " + id + " in " + key);
		}
		focus = id;
		if (!multi) {
			selected.clear();
		}
		if (!selected.contains(id)) {
			selected.add(id);
		}
	}

	/** Used by the stand-in form engine: the user checks or unchecks a node. */
	public void check(String id, boolean on) {
		if (on && !checked.contains(id)) {
			checked.add(id);
		} else if (!on) {
			checked.remove(id);
		}
	}

	@Override
	public void describe(List<String> lines) {
		for (TreeNode r : roots) {
			node(r, "", lines);
		}
		if (focus != null) {
			lines.add(key + ".focus: " + focus);
		}
		if (!selected.isEmpty()) {
			lines.add(key + ".selected: " + selected);
		}
		if (!checked.isEmpty()) {
			lines.add(key + ".checked: " + checked);
		}
	}

	private void node(TreeNode n, String indent, List<String> lines) {
		lines.add(key + " node " + n.getId() + ": " + indent + n.getText());
		if (n.getChildren() != null) {
			for (TreeNode c : n.getChildren()) {
				node(c, indent + "  ", lines);
			}
		}
	}
}
