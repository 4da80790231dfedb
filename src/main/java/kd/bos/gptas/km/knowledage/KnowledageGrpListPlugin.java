/*
 * Limits the knowledge group tree and list to the type held in the parent view's page cache.
 * initializeTree adds the type filter to the tree model and caches the type in this view's page
 * cache. setFilter adds the same filter to the list query. With no parent view or a blank type,
 * nothing is filtered.
 */
package kd.bos.gptas.km.knowledage;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 知识分组列表插件 
 */
public class KnowledageGrpListPlugin extends AbstractTreeListPlugin {

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);

        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String type = parentView.getPageCache().get("type");
            if (StringUtils.isNotBlank(type)) {
                this.getView().getPageCache().put("type", type);
                List<QFilter> treeFilter = this.getTreeModel().getTreeFilter();
                // The tree model's filter list is changed in place, so the condition applies to
                // later tree loads.
                treeFilter.add(new QFilter("type", "=", type));
            }
        }
    }

    public void setFilter(SetFilterEvent e) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String type = parentView.getPageCache().get("type");
            if (StringUtils.isNotBlank(type)) {
                e.addCustomQFilter(new QFilter("type", "=", type));
            }
        }
    }
}
