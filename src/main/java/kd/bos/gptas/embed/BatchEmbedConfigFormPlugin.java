/*
 * Drives a form where the user ticks element types of the BillFormModel domain model in a tree and
 * sees the ticked leaves in a selected list. It saves one bos_emedctlconfig record per ticked type
 * for a chosen group. The tree is rebuilt from the model on bind and on each search, and the
 * unfiltered tree is cached as JSON so check events can find any node. The ticked leaf ids live in
 * the page cache, and the check, uncheck and list-removal handlers keep that list, the tree and
 * the selected list in step. On OK, records matching group, type and isentry are deleted before
 * the new ones are saved.
 */
package kd.bos.gptas.embed;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchEmbedConfigFormPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeCheckListener, F7SelectedListRemoveListener {

    public static final String TREEKEY = "treeviewap";
    /**
     * Page cache keys: All_FieldTree holds the unfiltered tree as JSON, checkNodes the JSON list
     * of ticked leaf ids.
     */
    private static final String KEY_ALL_FIELDTREE = "All_FieldTree";
    private static final String F7SELECTEDLISTAP = "f7selectedlistap";
    private static final String KEY_CHECKNODES = "checkNodes";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "groupname");
        F7SelectedList f7SelectedList = (F7SelectedList)getView().getControl(F7SELECTEDLISTAP);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        TreeView tree = (TreeView)getView().getControl(TREEKEY);
        tree.addTreeNodeCheckListener(this);
        Search search = (Search) getView().getControl("search");
        // The search control is optional, so its enter listener is added only when the control
        // exists.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTreeView("");
    }

    /**
     * Builds the root, then one node per category, then one node per named element type. An
     * element is kept only if its caption contains searchText, and categories whose children are
     * null are not added. Ids already in the cached checkNodes are re-ticked after the old nodes
     * are replaced.
     */
    private void initTreeView(String searchText) {
        TreeView tree = (TreeView) getView().getControl(TREEKEY);
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText("root");
        root.setIsOpened(true);
        Set<String> checkNodes = new HashSet<>(getCheckNodes());
        List<TreeNode> checkTreeNodes = new ArrayList<>(16);

        for (Category category : DomainModelType.getDomainModelType("BillFormModel").getCategories()) {
            TreeNode categoryNode = new TreeNode();
            categoryNode.setId(category.getId());
            categoryNode.setText(category.getName().toString());
            if (checkNodes.contains(categoryNode.getId())) {
                checkTreeNodes.add(categoryNode);
            }
            for (ElementType elementType : category.getElementTypes()) {
                if (elementType.getName() == null) {
                    continue;
                }
                TreeNode elementNode = new TreeNode();
                elementNode.setId(elementType.getId());
                elementNode.setText(concat(elementType.getId(), elementType.getName()).toString());
                // An empty searchText matches every caption, so the initial bind shows all named
                // element types.
                if (elementNode.getText().contains(searchText)) {
                    if (checkNodes.contains(elementNode.getId())) {
                        checkTreeNodes.add(elementNode);
                    }
                    categoryNode.addChild(elementNode);
                }
            }
            if (categoryNode.getChildren() != null) {
                root.addChild(categoryNode);
            }
        }
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.checkNodes(checkTreeNodes);
        // Only the unfiltered tree is cached, so check handlers can look up every node even while
        // a search narrows the display.
        if (searchText.equals("")) {
            getView().getPageCache().put(KEY_ALL_FIELDTREE, SerializationUtils.toJsonString(root));
        }
    }

    /**
     * btnok saves; groupname opens the gai_process_group list with callback id selectgroup, which
     * closedCallBack handles.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals("btnok")) {
            doSave();
        } else if (control.getKey().equals("groupname")) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("gai_process_group", false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectgroup"));
            getView().showForm(listShowParameter);
        }
    }

    /**
     * Only the first returned row is used. Its name and primary key fill groupname and groupid,
     * which doSave copies onto every new record, and nothing changes when the list closes with no
     * selection.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (evt.getActionId().equals("selectgroup")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)evt.getReturnData();
            if (rows != null && !rows.isEmpty()) {
                ListSelectedRow listSelectedRow = rows.get(0);
                getModel().setValue("groupname", listSelectedRow.getName());
                getModel().setValue("groupid", listSelectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * Appends the id in parentheses to the name in each language the name holds, e.g. name Text
     * with id T gives Text(T).
     */
    private LocaleString concat(String id, LocaleString name) {
        LocaleString caption = new LocaleString();
        for (Map.Entry<String, String> kv : name.entrySet()) {
            caption.put(kv.getKey(), kv.getValue() + "(" + id + ")");
        }
        return caption;
    }

    /**
     * Returns a freshly deserialized list each call, or an empty one when nothing is cached, so
     * changes last only if written back to checkNodes.
     */
    private List<String> getCheckNodes() {
        if (getView().getPageCache().get(KEY_CHECKNODES) == null) {
            return new ArrayList<>(16);
        }
        return (List<String>) SerializationUtils.fromJsonString(getView().getPageCache().get(KEY_CHECKNODES), List.class);
    }

    /**
     * Builds one record per ticked id with the form's groupid, groupname, isonly and isentry. It
     * also collects the keys of every cached bos_emedctlconfig record sharing groupid, type and
     * isentry with a new row. Those are deleted before saving, so saving a type again for a group
     * replaces its record instead of adding a second; isonly plays no part in the match. The form
     * closes afterwards.
     */
    private void doSave() {
        List<String> checkNodes = getCheckNodes();
        if (checkNodes == null || checkNodes.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择控件。", "BatchEmbedConfigFormPlugin_0", "bos-devportal-gptas"));
            return;
        }

        DynamicObject[] rows = new DynamicObject[checkNodes.size()];
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_emedctlconfig");
        int i = 0;
        // Loaded once before the loop; every record with id other than 0 is compared against each
        // new row.
        Map<Object, DynamicObject> allRows = BusinessDataReader.loadFromCache(type, new QFilter[]{new QFilter("id", "!=", 0)});
        List<Object> pks = new ArrayList<>(16);
        for (String selectData : checkNodes) {
            DynamicObject row = new DynamicObject(type);
            row.set("type", selectData);
            row.set("groupid", getModel().getValue("groupid"));
            row.set("groupname", getModel().getValue("groupname"));
            row.set("isonly", getModel().getValue("isonly"));
            row.set("isentry", getModel().getValue("isentry"));
            rows[i++] = row;

            // 找同组中的
            for (Map.Entry<Object, DynamicObject> kv : allRows.entrySet()) {
                DynamicObject oldData = kv.getValue();
                if (oldData.getString("groupid").equals(row.getString("groupid"))
                        && oldData.getString("type").equals(row.getString("type"))
                        && oldData.getBoolean("isentry") == row.getBoolean("isentry")) {
                    pks.add(kv.getKey());
                }
            }
        }
        DeleteServiceHelper.delete(type, pks.toArray());
        SaveServiceHelper.save(rows);
        getView().close();
    }

    /**
     * Rebuilds the tree filtered by the entered text; the cached full tree stays as it was.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String text = evt.getText();
        initTreeView(text);
    }

    /**
     * Starts by adding the tree's currently checked ids that are leaves in the cached full tree
     * and not yet cached; category ids are skipped. On a check, every cached leaf is sent to the
     * selected list as id and caption. On an uncheck, the node and its direct children are dropped
     * from both the cached list and the selected list. The list is written back to checkNodes at
     * the end in either case.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView tree = (TreeView) getView().getControl(TREEKEY);
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(KEY_ALL_FIELDTREE), TreeNode.class);

        // 还原已经选择的
        List<String> checkNodeIds = getCheckNodes();
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        for (String currCheck : currChecks) {
            if (!checkNodeIds.contains(currCheck) && root.getTreeNode(currCheck, 16).getChildren() == null) {
                checkNodeIds.add(currCheck);
            }
        }

        if (evt.getChecked()) {// 新增
            List<ValueTextItem> listValue = new ArrayList<>();
            for (String id : checkNodeIds) {
                TreeNode node = root.getTreeNode(id, 16);
                // Only leaf ids go into the cache and the selected list.
                if (node.getChildren() == null) {

                    ValueTextItem item = new ValueTextItem(node.getId(), node.getText());
                    listValue.add(item);
                }
            }
            if (!listValue.isEmpty()) {
                F7SelectedList f7SelectedList = (F7SelectedList) getControl(F7SELECTEDLISTAP);
                f7SelectedList.addItems(listValue);
            }
        } else {// 删除
            // Only one level of children is cleared, matching the category to element depth built
            // by initTreeView.
            TreeNode currentNode = root.getTreeNode((String) evt.getNodeId(), 16);
            F7SelectedList f7SelectedList = (F7SelectedList) getControl(F7SELECTEDLISTAP);
            if (checkNodeIds.remove(currentNode.getId())) {
                f7SelectedList.removeItem(currentNode.getId());
            }
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    if (checkNodeIds.remove(child.getId())) {
                        f7SelectedList.removeItem(child.getId());
                    }
                }
            }
        }
        getPageCache().put(KEY_CHECKNODES, SerializationUtils.toJsonString(checkNodeIds));
    }

    // 移除已选项时，同步取消树上对应节点的勾选
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        TreeView tree = (TreeView) getView().getControl(TREEKEY);
        // A non-null parameter is the id of the one removed item. Null clears the cached list and
        // unchecks every node the tree reports as checked.
        if (evt.getParam() != null) {
            tree.uncheckNode(evt.getParam().toString());
            List<String> checkNodes = getCheckNodes();
            checkNodes.remove(evt.getParam().toString());
            getPageCache().put(KEY_CHECKNODES, SerializationUtils.toJsonString(checkNodes));
        } else {
            List<String> checkNodes = getCheckNodes();
            checkNodes.clear();
            tree.uncheckNodes(tree.getTreeState().getCheckedNodeIds());
            getPageCache().put(KEY_CHECKNODES, SerializationUtils.toJsonString(checkNodes));
        }
    }
}
