/*
 * Lookup list that shows every agent API found by the default scanner in an entry grid and returns
 * the chosen one to the calling form. On bind, rows are filled from the scan, and the row whose
 * name matches the caller's selectedApiName parameter is preselected. Pressing OK sends that row's
 * name back and closes the view. The skill form opens this view and stores the returned name in
 * its api field.
 */
package kd.bos.gptas.km.skill;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.gptas.autoact.agent.reflect.AgentReflectInfo;
import kd.bos.gptas.autoact.agent.reflect.AgentScanner;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;

public class SkillCorpusAPIListF7Plugin extends AbstractListPlugin implements EntryGridSetRowDataListener {

    /**
     * Resource project used to load this view's localized messages.
     */
    private static final String BOS_DEVPORTAL_GPTAS = "bos-devportal-gptas";
    private static final String ENTITY_ENTRYENTITY = "entryentity";
    private static final String PROP_APPID = "appid";
    private static final String PROP_NAME = "name";
    private static final String PROP_API = "api";
    private static final String PROP_PROMPT = "prompt";
    private static final String PROP_MODEL = "model";
    private static final String PROP_MODEL_TAG = "model_tag";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {

        loadAgentEntry();

    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            if (BTN_OK.equals(button.getKey())) {

                EntryGrid entryentity = this.getControl(ENTITY_ENTRYENTITY);
                int[] selectRows = entryentity.getSelectRows();
                // With no row selected, a tip is shown and the view stays open.
                if (selectRows.length == 0) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("请选择数据。", "SkillCorpusAPIListF7Plugin_0", BOS_DEVPORTAL_GPTAS));
                    return;
                }
                // Only the first selected row counts if several are selected.
                int selectedRowIndex = selectRows[0];
                // The agent name is returned, not its class name; the caller sends it back later
                // as selectedApiName.
                String returnData = (String)this.getModel().getValue(PROP_NAME, selectedRowIndex);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    // 加载所有的API到表格中
    private void loadAgentEntry() {
        // An empty or null scan result leaves the grid empty.
        List<AgentReflectInfo> list = AgentScanner.scanDefault();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String selectedApiParam = (String)fsp.getCustomParam("selectedApiName");

        EntryGrid entryGrid = this.getControl(ENTITY_ENTRYENTITY);
        // Row 0 stays selected when no agent name equals the parameter, including when none was
        // passed.
        int selectedIndex = 0;

        for (AgentReflectInfo agent : list) {
            int index = this.getModel().createNewEntryRow(ENTITY_ENTRYENTITY);
            String appId = agent.getAppId();

            // The raw app id is shown unless its app is found, whose name then replaces it.
            this.getModel().setValue(PROP_APPID, agent.getAppId(), index);
            if (StringUtils.isNotBlank(appId)) {
                AppInfo appInfo = EntityMetadataCache.getAppInfo(appId);
                if (null != appInfo) {
                    this.getModel().setValue(PROP_APPID, appInfo.getName(), index);
                }
            }
            this.getModel().setValue(PROP_NAME, agent.getName(), index);
            // The api column holds the agent class's fully qualified name.
            this.getModel().setValue(PROP_API, agent.getAgentClass().getName(), index);
            this.getModel().setValue(PROP_PROMPT, agent.getPrompt(), index);
            this.getModel().setValue(PROP_MODEL_TAG, agent.getDefineString(), index);

            // If several agents share the name, the last matching row is selected.
            if (agent.getName().equals(selectedApiParam)) {
                selectedIndex = index;
            }

        }

        // The grid is refreshed with the new rows before a row is selected in it.
        this.getView().updateView(ENTITY_ENTRYENTITY);
        entryGrid.selectRows(selectedIndex);

    }

}
