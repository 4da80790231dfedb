/*
 * Adds a knowledge management button to the knowledge library list and fills a knowledge count
 * column. beforeClick loads the focused row's library and stores its number, data source, index
 * method and assistant type number in the page cache. click then reads those entries and opens the
 * knowledge list in a new main tab, passing them as custom parameters and filtering on type.
 * beforeClick must therefore run before click. A nested data provider counts the knowledge records
 * per group type and writes each count to the library row whose number matches.
 */
package kd.bos.gptas.km.knowledage;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 知识库列表插件
 */
public class CorpusLibsListPlugin extends AbstractListPlugin {

    /**
     * entity key
     */
    private static final String ENTITY_KNL_CORPUS = "knl_corpus";
    /**
     * Library entity loaded by cacheFields for the focused row.
     */
    private static final String ENTITY_CORPUS_LIBS = "corpus_libs";

    private static final String PROP_NUMBER = "number";
    /**
     * Count column filled by CorpusLibsDataProvider; if the list has no such column, rows are
     * returned unchanged.
     */
    private static final String PROP_KNL_COUNT = "knlcount";

    /**
     * control key
     */
    private static final String BTN_KNL_MANAGEMENT = "knl_mgmt";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] { BTN_KNL_MANAGEMENT });
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String opKey = ((Button)source).getKey();
            // 知识管理
            if (BTN_KNL_MANAGEMENT.equalsIgnoreCase(opKey)) {
                // cacheFields runs only when a row has focus.
                Object pkId = ((IListView)getView()).getFocusRowPkId();
                if (null != pkId) {
                    this.cacheFields(pkId);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String opKey = ((Button)source).getKey();
            // 知识管理
            if (BTN_KNL_MANAGEMENT.equalsIgnoreCase(opKey)) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId(ENTITY_KNL_CORPUS);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 主页签新增页签打开
                // These values are missing when cacheFields returned early or found a blank;
                // cacheFields clears an earlier row's values first.
                String assistantNum = this.getPageCache().get("type");
                String dataSource = this.getPageCache().get("datasource");
                String repoId = this.getPageCache().get("repoid");
                String assistantType = this.getPageCache().get("assistanttype");
                showParameter.setCustomParam("type", assistantNum);
                showParameter.setCustomParam("repoid", repoId);
                showParameter.setCustomParam("assistanttype", assistantType);
                showParameter.setCustomParam("datasource", dataSource);
                // The tree filter compares type with the library number cached under the key
                // "type".
                showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("type", "=", assistantNum));
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new CorpusLibsDataProvider());
    }

    /**
     * Clears the four cache keys, then refills them from the loaded library. It returns false when
     * the record is missing or its indexmethod is blank; in the blank case type and datasource may
     * already be cached while repoid and assistanttype stay null.
     */
    private boolean cacheFields(Object pkId) {
        for (String key : new String[] { "type", "datasource", "repoid", "assistanttype" }) {
            this.getView().getPageCache().put(key, null);
        }
        DynamicObject dynamicObject = BusinessDataReader.loadSingle(pkId, ENTITY_CORPUS_LIBS,
                "number,type,productline,indexmethod,status,datasource");
        if (null == dynamicObject) {
            return false;
        } else {
            if (dynamicObject.containsProperty(PROP_NUMBER)) {
                // The library number is cached under "type", the key both click parameters and the
                // tree filter read.
                String type = dynamicObject.getString(PROP_NUMBER);
                if (StringUtils.isNotBlank(type)) {
                    this.getView().getPageCache().put("type", type);
                }
            }
            if (dynamicObject.containsProperty("datasource")) {
                String dataSource = dynamicObject.getString("datasource");
                if (StringUtils.isNotBlank(dataSource)) {
                    this.getView().getPageCache().put("datasource", dataSource);
                }
            }
            // repoid is taken from the index method.
            String repoIdStr = "";
            String indexMethod = dynamicObject.getString("indexmethod");
            if (StringUtils.isNotBlank(indexMethod)) {
                repoIdStr = indexMethod;
            }
            if (StringUtils.isBlank(repoIdStr)) {
                return false;
            }
            this.getView().getPageCache().put("repoid", repoIdStr);
            DynamicObject dynamicType = dynamicObject.getDynamicObject("type");
            // getDynamicObject gives null for an empty type, and then no assistant type is cached.
            String assistantType = dynamicType == null ? null : dynamicType.getString(PROP_NUMBER);
            this.getView().getPageCache().put("assistanttype", assistantType);
        }
        return true;
    }

    /**
     * 知识库列表数据提供类，为每个知识库补充知识数量
     */
    static class CorpusLibsDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The base provider returns the current page only, starting at start with at most
            // limit rows.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (CollectionUtils.isEmpty(rows)) {
                return rows;
            }
            // The column check uses the first row's entity type only.
            DataEntityPropertyCollection properties = rows.get(0).getDataEntityType().getProperties();
            if (!properties.containsKey(PROP_KNL_COUNT)) {
                return rows;
            }
            // Queries every knowledge record with no filter, independent of page size. With
            // records in groups of type L1, L1 and L2, a row numbered L1 gets knlcount 2; a row
            // with no matching group keeps its existing value.
            DynamicObjectCollection knowledges = QueryServiceHelper.query(ENTITY_KNL_CORPUS, "id,group.type", null);
            if (knowledges.isEmpty()) {
                return rows;
            }
            // Records with a null group type are dropped first because groupingBy rejects null
            // keys.
            Map<String, List<DynamicObject>> typeKnowledgeMap =
                    knowledges.stream().filter(e -> null != e.get("group.type")).collect(Collectors.groupingBy(e -> e.getString("group.type")));
            for (DynamicObject row : rows) {
                String libNumber = row.getString(PROP_NUMBER);
                if (!typeKnowledgeMap.containsKey(libNumber)) {
                    continue;
                }
                row.set(PROP_KNL_COUNT, typeKnowledgeMap.get(libNumber).size());
            }
            return rows;
        }
    }

}
