/*
 * In lookup mode, restricts the skill corpus list to enabled records in place of any status
 * filter.
 */
package kd.bos.gptas.km.skill;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class SkillCorpusListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
        if (lsp.isLookUp()) {
            List<QFilter> qFilters = e.getQFilters();
            // Every status filter is removed, so lookups are no longer narrowed by status.
            qFilters.removeIf(filter -> "status".equals(filter.getProperty()));
            // 查询启用状态
            qFilters.add(new QFilter("enable", "=", "1"));
        }
    }

}
