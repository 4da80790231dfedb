/*
 * Runs a modal picker for knowledge groups with two trees. The left tree lists groups loaded from
 * knl_group, and the right tree collects the groups the user picks. On creation,
 * afterCreateNewData builds both trees under a "rootnode" root. btnadd copies the nodes selected
 * on the left into the right tree and checks them, and btndel removes the selected nodes from the
 * right tree. btnok returns the checked right-hand ids, which are group numbers, to the parent
 * view and closes the form. The root id is filtered out at every step, so only real groups move
 * between the trees or leave the form.
 */
package kd.bos.gptas.km.knowledage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 将知识导入，选择知识来源
 */
public class ImportOptionFormPlugin extends AbstractFormPlugin implements TreeNodeCheckListener {
	/**
	 * Resource project key passed to each ResManager lookup in this class.
	 */
	private final static String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
	/** 知识云树 */
	private final static String CLOUD_TREEVIEWAP = "cloudtreeviewap";
	/** 已选知识树 */
	private final static String SELECTED_TREEVIEWAP = "selectedtreeviewap";

	@Override
	public void registerListener(EventObject e) {
		TreeView treeView = getControl(CLOUD_TREEVIEWAP);
		treeView.addTreeNodeCheckListener(this);

		// These keys must match the cases in click, or the button does nothing.
		addClickListeners("btnadd", "btndel", "btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		TreeNode cloudTreeRoot = renderNewTreeRoot("left");
		List<TreeNode> nodeList = getTreeNodes();
		cloudTreeRoot.addChildren(nodeList);

		TreeView treeView = getView().getControl(CLOUD_TREEVIEWAP);
		// Multi-select lets btnadd move several groups in one click.
		treeView.setMulti(true);
		treeView.addNode(cloudTreeRoot);

		// 将树结构缓存到页面缓存
		getPageCache().put(CLOUD_TREEVIEWAP, SerializationUtils.toJsonString(cloudTreeRoot));

		// 已选知识树
		TreeNode selectedTreeRoot = renderNewTreeRoot("right");
		TreeView selectedTreeView = getView().getControl(SELECTED_TREEVIEWAP);
		selectedTreeView.setMulti(true);
		selectedTreeView.addNode(selectedTreeRoot);
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
	}

	/**
	 * 创建树的根节点
	 * 
	 * @param type left 左侧树，right 右侧树
	 */
	private TreeNode renderNewTreeRoot(String type) {
		String name = ResManager.loadKDString("知识云", "ImportOptionFormPlugin_1", BOS_DEVPORTAL_GPTAS);
		String text = "";
		if ("left".equals(type)) {
			text = name;
		} else if ("right".equals(type)) {
			text = String.format(ResManager.loadKDString("已选%s", "ImportOptionFormPlugin_2",
					BOS_DEVPORTAL_GPTAS, new Object[0]), name);
		}
		// Every node in both trees uses "rootnode" as its parent id, and click and
		// closeAndReturnData skip this id so the root is never copied or returned.
		TreeNode root = new TreeNode("", "rootnode", text);
		root.setIsOpened(true);
		return root;
	}

	/**
	 * 加载知识云树节点
	 */
	private List<TreeNode> getTreeNodes() {
		List<TreeNode> treeNodeList = new ArrayList<>(10);
		// The fourth slot stays null unless the parent view's page cache holds a non-blank "type".
		QFilter[] qFilters = new QFilter[4];
		qFilters[0] = new QFilter("status", "=", "C");
		qFilters[1] = new QFilter("level", "=", 1);
		qFilters[2] = new QFilter("enable", "=", "1");
		// The form must be opened from a parent view, because getParentView is dereferenced here.
		String type = getView().getParentView().getPageCache().get("type");
		if (StringUtils.isNotBlank(type)) {
			qFilters[3] = new QFilter("type", "=", type);
		}
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("knl_group", "number, name", qFilters);

		for (Map.Entry<Object, DynamicObject> entry : result.entrySet()) {
			DynamicObject group = entry.getValue();
			String number = group.getString("number");
			// The name is a localized string, so only its default-language text is shown.
			String name = ((ILocaleString) group.get("name")).getDefaultItem();
			// Group number becomes the node id, and that id is what closeAndReturnData returns to
			// the parent.
			TreeNode treeNode = new TreeNode("rootnode", number, name);
			treeNodeList.add(treeNode);
		}
		return treeNodeList;
	}

	@Override
	public void click(EventObject evt) {
		Button button = (Button) evt.getSource();
		String btnKey = button.getKey();
		switch (btnKey) {
		/** 添加 */
		case "btnadd":
			TreeView tree = getView().getControl(CLOUD_TREEVIEWAP);
			// Each selected node arrives as a map that holds at least "id" and "text".
			List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
			if (!selectedNodes.isEmpty()) {
				List<TreeNode> treeNodeList = new ArrayList<>(10);
				for (Map<String, Object> node : selectedNodes) {
					if ("rootnode".equals(node.get("id"))) {
						continue;
					}
					// Copies are rebuilt under the right tree's root with the same id and text.
					// For example, selecting the root and group "G01" adds only G01.
					TreeNode treeNode = new TreeNode("rootnode", (String) node.get("id"), (String) node.get("text"));
					treeNodeList.add(treeNode);
				}
				TreeView selectedTreeView = getView().getControl(SELECTED_TREEVIEWAP);
				selectedTreeView.addNodes(treeNodeList);
				// closeAndReturnData reads checked ids, not selected ones. Checking the added
				// nodes is what makes them count, and a node the user later unchecks is not
				// returned.
				selectedTreeView.checkNodes(treeNodeList);
			} else {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("请选择%s数据。", "ImportOptionFormPlugin_3", BOS_DEVPORTAL_GPTAS,
								new Object[0]),
						ResManager.loadKDString("知识云", "ImportOptionFormPlugin_1", BOS_DEVPORTAL_GPTAS,
								new Object[0])));
			}
			break;

		/** 删除 */
		case "btndel":
			TreeView selectedTreeView = getView().getControl(SELECTED_TREEVIEWAP);
			List<Map<String, Object>> selectedNodes2 = selectedTreeView.getTreeState().getSelectedNodes();
			if (!selectedNodes2.isEmpty()) {
				List<String> nodeIds = new ArrayList<>(10);
				for (Map<String, Object> node : selectedNodes2) {
					if ("rootnode".equals(node.get("id"))) {
						continue;
					}
					nodeIds.add((String) node.get("id"));
				}
				// Nodes are removed by id, so the ids collected from the selection must match the
				// right tree's node ids.
				selectedTreeView.deleteNodes(nodeIds);
			} else {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("请选择%s数据。", "ImportOptionFormPlugin_3", BOS_DEVPORTAL_GPTAS,
								new Object[0]),
						ResManager.loadKDString("知识云", "ImportOptionFormPlugin_1", BOS_DEVPORTAL_GPTAS,
								new Object[0])));
			}
			break;

		/** 确定 */
		case "btnok":
			this.closeAndReturnData();
			break;
		default:
			break;
		}
	}

	/**
	 * 回传数据给父容器，并将当前表单关闭
	 */
	private void closeAndReturnData() {
		TreeView selectedTreeView = getView().getControl(SELECTED_TREEVIEWAP);
		List<String> selectedIds = selectedTreeView.getTreeState().getCheckedNodeIds();
		// Example: checked ids [rootnode, G01, G02] become [G01, G02]. A list holding only the
		// root becomes empty and triggers the tip below.
		selectedIds.remove("rootnode");
		if (selectedIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择数据。",
					"ImportOptionFormPlugin_4", BOS_DEVPORTAL_GPTAS, new Object[0]));
			return;
		}
		// Data is handed back before the form is closed.
		getView().returnDataToParent(selectedIds);
		getView().close();
	}
}
