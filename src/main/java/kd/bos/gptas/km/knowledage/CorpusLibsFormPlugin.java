/*
 * Drives a modal three-step wizard for editing a knowledge library record. The steps are a base
 * info tab, a data source tab and a chunk strategy tab. afterBindData sets the bill status, fills
 * blank defaults and queries the database for existing knowledge. It caches that result in the
 * page cache and, when knowledge exists, locks key fields. Selecting a tab switches which buttons
 * are visible; on the strategy tab it builds the strategy cards from the cached flag. Clicking a
 * card writes its strategy into chunkstrategy, and save either checks the custom separators or
 * fills the auto chunking values from the index method.
 */
package kd.bos.gptas.km.knowledage;

import java.sql.ResultSet;
import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.km.IFrameUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 知识库单据插件
 */
public class CorpusLibsFormPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener {

    /**
     * Resource group passed to ResManager.loadKDString for the save tip and the card titles.
     */
    private static final String SYSTEM_TYPE = "bos-devportal-gptas";
    private static final String OP_SAVE = "save";

    /**
     * control key
     */
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_LAST_STEP = "btnlaststep";
    private static final String BTN_NEXT_STEP = "btnnextstep";
    private static final String BTN_OK = "btnok";
    private static final String CONTROL_STEP_TAB = "steptab";
    /**
     * Card entry listing the chunk strategies; registerListener attaches the row click handler and
     * loadStrategyConf fills its rows.
     */
    private static final String ENTRY_CHUNK_STRATEGY = "strategyentry";

    /**
     * tab / property key
     */
    private static final String TAB_BASE_INFO = "tabbaseinfo";
    /**
     * The three tab keys are the wizard steps in order base info, data source, strategy; switchTab
     * only moves between neighbouring steps.
     */
    private static final String TAB_DATA_SOURCE = "tabdatasource";
    private static final String TAB_STRATEGY = "tabstrategy";

    /**
     * The library number is also the value matched by hasKnowledge against the knowledge group
     * ftype column.
     */
    private static final String PROP_NUMBER = "number";
    private static final String PROP_TYPE = "type";
    private static final String PROP_INDEX = "indexmethod";
    private static final String PROP_STRATEGY_TITLE = "strategytitle";
    private static final String PROP_STRATEGY_IMAGE = "strategyimage";
    private static final String PROP_STRATEGY_VALUE = "strategyvalue";
    /**
     * chunkstrategy holds auto or custom; each card row carries the same value in strategyvalue so
     * a row click can copy it across.
     */
    private static final String PROP_CHUNK_STRATEGY = "chunkstrategy";
    private static final String PROP_CHUNK_SIZE = "chunksize";
    private static final String PROP_CHUNK_OVERLAP = "chunkoverlap";
    private static final String PROP_SEPARATORS = "separators";
    private static final String PROP_DATA_SOURCE = "datasource";
    private static final String PROP_UPDATE_STRATEGY = "updatestrategy";

    private static final String IMAGE_URL_AUTO_CHUNK = "/images/pc/other/auto_chunk.png";
    private static final String IMAGE_URL_CUSTOM_CHUNK = "/images/pc/other/custom_chunk.png";
    private static final String CHUNK_STRATEGY_AUTO = "auto";
    private static final String CHUNK_STRATEGY_CUSTOM = "custom";
    /**
     * Separators written on save whenever auto chunking is chosen, replacing any entered value.
     */
    private static final String CHUNK_DEFAULT_SEPARATORS = ",.,。,";
    /**
     * Page cache key holding hasKnowledge as "true" or "false" text, written in afterBindData and
     * parsed in tabSelected so the count query is not rerun on every visit to the strategy tab.
     */
    private static final String CACHE_HAS_KNL = "hasKnowledge";

    /**
     * Keys disabled by setLock; besides the three fields it holds the data source and strategy tab
     * keys.
     */
    static String[] lockFields = new String[] { PROP_NUMBER, PROP_TYPE, PROP_INDEX, TAB_DATA_SOURCE, TAB_STRATEGY };
    private static final Logger log = LoggerFactory.getLogger(CorpusLibsFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Every open of this form is forced to a modal dialog, whatever style the caller set.
        e.getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal); // 模态弹出
    }

    @Override
    public void registerListener(EventObject e) {
        // click acts only on the next and last step keys; the OK key reaches its default branch
        // and does nothing there.
        this.addClickListeners(new String[] { BTN_LAST_STEP, BTN_NEXT_STEP, BTN_OK });
        Tab tab = getControl(CorpusLibsFormPlugin.CONTROL_STEP_TAB);
        tab.addTabSelectListener(this);
        EntryGrid strategyEntry = getControl(CorpusLibsFormPlugin.ENTRY_CHUNK_STRATEGY);
        strategyEntry.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Initial buttons match the first step (cancel and next shown, OK and last step hidden),
        // the same layout tabSelected applies for the base info tab.
        getView().setVisible(true, new String[] { BTN_CANCEL, BTN_NEXT_STEP });
        getView().setVisible(false, new String[] { BTN_OK, BTN_LAST_STEP });
        this.setBillStatus();
        // Defaults are filled before setDataChanged(false) at the end, so they do not count as
        // user edits.
        this.loadEmptyField();
        boolean hasKnowledge = this.hasKnowledge();
        // The page cache stores strings, so the flag is kept as text and parsed back with
        // Boolean.parseBoolean.
        this.getPageCache().put(CorpusLibsFormPlugin.CACHE_HAS_KNL, Boolean.toString(hasKnowledge));
        if (hasKnowledge) {
            this.setLock();
        }
        // Clears the changed flag raised by the defaults written above.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button)source;
            String key = btn.getKey();
            // Both step buttons go to switchTab, which picks the target from the current tab and
            // the button key.
            switch (key) {
                case CorpusLibsFormPlugin.BTN_NEXT_STEP:
                case CorpusLibsFormPlugin.BTN_LAST_STEP:
                    this.switchTab(key);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only the values auto and custom are copied; any other strategyvalue on the clicked row
        // leaves chunkstrategy unchanged.
        String strategy = (String)getModel().getValue(PROP_STRATEGY_VALUE, evt.getRow());
        if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
            getModel().setValue(PROP_CHUNK_STRATEGY, CHUNK_STRATEGY_AUTO);
        } else if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
            getModel().setValue(PROP_CHUNK_STRATEGY, CHUNK_STRATEGY_CUSTOM);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (PROP_TYPE.equals(name)) {
            // Only the first change-set entry is read; when type is cleared to null, the data
            // source value and its enabled state stay as they were.
            Object newType = e.getChangeSet()[0].getNewValue();
            if (null == newType) {
                return;
            }
            String type = ((DynamicObject)newType).getString(CorpusLibsFormPlugin.PROP_NUMBER);
            // Either code generation type forces the data source to local and disables it;
            // knowledge_qa re-enables it without resetting the value; any other type number
            // changes nothing.
            if ("code_gen_kingscript".equals(type) || "code_gen_java".equals(type)) {
                getModel().setValue(CorpusLibsFormPlugin.PROP_DATA_SOURCE, "local");
                getView().setEnable(false, new String[] { CorpusLibsFormPlugin.PROP_DATA_SOURCE });
            } else if ("knowledge_qa".equals(type)) {
                getView().setEnable(true, new String[] { CorpusLibsFormPlugin.PROP_DATA_SOURCE });
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // Only the save operation is checked; every other operation passes through untouched.
        if (CorpusLibsFormPlugin.OP_SAVE.equals(opKey)) {
            Object strategy = this.getModel().getValue(CorpusLibsFormPlugin.PROP_CHUNK_STRATEGY);
            if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
                // Custom chunking needs non-blank separators; otherwise save is cancelled with a
                // tip and no values are written.
                String separators = (String)getModel().getValue(CorpusLibsFormPlugin.PROP_SEPARATORS);
                if (StringUtils.isBlank(separators)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择分隔符。", "CorpusLibsFormPlugin_3",
                            CorpusLibsFormPlugin.SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                }
            } else if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
                // 自动分块时按索引方式设置默认分块大小
                int defaultChunkSize = 0;
                // An empty or unknown index method saves a chunk size of 0.
                String index = (String)getModel().getValue(CorpusLibsFormPlugin.PROP_INDEX);
                // A null index method maps to an empty string so the switch cannot throw. The
                // second case, for example, saves chunk size 350, overlap 0 and the default
                // separators.
                switch (index == null ? "" : index) {
                    case "AZURE_EMBEDDING_ADA_002":
                    defaultChunkSize = 1400;
                    break;
                    case "BAIDU_EMBEDDING_V1":
                    defaultChunkSize = 350;
                    break;
                    case "KINGDEE_EMBEDDING":
                    defaultChunkSize = 650;
                    break;
                    default:
                    break;
                }
                // These values are written before the save runs, so they are stored with the
                // record and overwrite whatever chunk settings were entered.
                getModel().setValue(CorpusLibsFormPlugin.PROP_CHUNK_SIZE, defaultChunkSize);
                getModel().setValue(CorpusLibsFormPlugin.PROP_CHUNK_OVERLAP, 0);
                getModel().setValue(CorpusLibsFormPlugin.PROP_SEPARATORS, CHUNK_DEFAULT_SEPARATORS);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Each step shows its own pair of buttons: the first cancel and next, the middle last step
        // and next, the final last step and OK.
        if (CorpusLibsFormPlugin.TAB_BASE_INFO.equals(tabKey)) {
            getView().setVisible(true, new String[] { CorpusLibsFormPlugin.BTN_CANCEL, CorpusLibsFormPlugin.BTN_NEXT_STEP });
            getView().setVisible(false, new String[] { CorpusLibsFormPlugin.BTN_OK, CorpusLibsFormPlugin.BTN_LAST_STEP });
        } else if (CorpusLibsFormPlugin.TAB_DATA_SOURCE.equals(tabKey)) {
            getView().setVisible(true, new String[] { CorpusLibsFormPlugin.BTN_LAST_STEP, CorpusLibsFormPlugin.BTN_NEXT_STEP });
            getView().setVisible(false, new String[] { CorpusLibsFormPlugin.BTN_CANCEL, CorpusLibsFormPlugin.BTN_OK });
        } else if (CorpusLibsFormPlugin.TAB_STRATEGY.equals(tabKey)) {
            getView().setVisible(true, new String[] { CorpusLibsFormPlugin.BTN_LAST_STEP, CorpusLibsFormPlugin.BTN_OK });
            getView().setVisible(false, new String[] { CorpusLibsFormPlugin.BTN_NEXT_STEP, CorpusLibsFormPlugin.BTN_CANCEL });
            // If the cache entry is blank, the count is queried from the database again rather
            // than assumed false.
            boolean hasKnl = false;
            String hasKnlStr = this.getPageCache().get(CorpusLibsFormPlugin.CACHE_HAS_KNL);
            if (StringUtils.isBlank(hasKnlStr)) {
                hasKnl = this.hasKnowledge();
            } else {
                hasKnl = Boolean.parseBoolean(hasKnlStr);
            }
            // loadStrategyConf returns at once when card rows already exist, so returning to this
            // tab does not rebuild or reselect them.
            this.loadStrategyConf(hasKnl);
        }
    }

    /**
     * Maps the form state to a bill status: opened in view mode gives VIEW, otherwise status A
     * gives EDIT if the entity was loaded from the database and ADDNEW if not, B gives SUBMIT and
     * C gives AUDIT. Other status values change nothing, and nothing happens when the model has no
     * status property or the view is not a bill view.
     */
    private void setBillStatus() {
        IDataEntityProperty property = this.getModel().getProperty("status");
        if (null != property && this.getView() instanceof IBillView) {
            if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                Object value = this.getModel().getValue("status");
                if ("A".equals(value)) {
                    boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                } else if ("B".equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if ("C".equals(value)) {
                    ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        }
    }

    /**
     * Next on the strategy step or last step on the base info step matches no branch, so the
     * current tab stays active.
     */
    private void switchTab(String operation) {
        Tab tabControl = this.getControl(CorpusLibsFormPlugin.CONTROL_STEP_TAB);
        String currentTab = tabControl.getCurrentTab();
        switch (currentTab) {
            case CorpusLibsFormPlugin.TAB_BASE_INFO:
                if (CorpusLibsFormPlugin.BTN_NEXT_STEP.equals(operation)) {
                    tabControl.activeTab(CorpusLibsFormPlugin.TAB_DATA_SOURCE);
                }
                break;
            case CorpusLibsFormPlugin.TAB_DATA_SOURCE:
                if (CorpusLibsFormPlugin.BTN_LAST_STEP.equals(operation)) {
                    tabControl.activeTab(CorpusLibsFormPlugin.TAB_BASE_INFO);
                } else if (CorpusLibsFormPlugin.BTN_NEXT_STEP.equals(operation)) {
                    tabControl.activeTab(CorpusLibsFormPlugin.TAB_STRATEGY);
                }
                break;
            case CorpusLibsFormPlugin.TAB_STRATEGY:
                if (CorpusLibsFormPlugin.BTN_LAST_STEP.equals(operation)) {
                    tabControl.activeTab(CorpusLibsFormPlugin.TAB_DATA_SOURCE);
                }
                break;
            default:
            break;
        }
    }

    /**
     * Builds the strategy cards only when the entry is empty. It reads the saved chunkstrategy to
     * decide which card to select.
     */
    private void loadStrategyConf(boolean hasKnowledge) {
        DynamicObjectCollection chunkStrategyEntry = getModel().getEntryEntity(ENTRY_CHUNK_STRATEGY);
        if (!chunkStrategyEntry.isEmpty()) {
            return;
        }
        String strategy = (String)this.getModel().getValue(PROP_CHUNK_STRATEGY);
        String autoCardName = ResManager.loadKDString("自动分块", "CorpusLibsFormPlugin_0", CorpusLibsFormPlugin.SYSTEM_TYPE);
        String customCardName = ResManager.loadKDString("自定义分块", "CorpusLibsFormPlugin_1", CorpusLibsFormPlugin.SYSTEM_TYPE);
        String autoCardImg = IFrameUtil.buildImageUrl(IMAGE_URL_AUTO_CHUNK, true);
        String customCardImg = IFrameUtil.buildImageUrl(IMAGE_URL_CUSTOM_CHUNK, true);
        CardEntry chunkStrategyCard = getControl(ENTRY_CHUNK_STRATEGY);
        BillOperationStatus billStatus = ((BillShowParameter)getView().getFormShowParameter()).getBillStatus();
        // When there is no knowledge and the bill is not audited, both cards are offered (auto at
        // row 0, custom at row 1) and the saved strategy is preselected; otherwise only the saved
        // strategy is shown.
        if (!hasKnowledge && !BillOperationStatus.AUDIT.equals(billStatus)) {
            // 无知识且不在审核下，此处不处于查看态，可选。
            getModel().batchCreateNewEntryRow(ENTRY_CHUNK_STRATEGY, 2);
            // Row indexes 0 and 1 are fixed by the batch create above, and entryRowClick reads
            // strategyvalue by the clicked row index.
            getModel().setValue(PROP_STRATEGY_TITLE, autoCardName, 0);
            getModel().setValue(PROP_STRATEGY_TITLE, customCardName, 1);
            getModel().setValue(PROP_STRATEGY_IMAGE, autoCardImg, 0);
            getModel().setValue(PROP_STRATEGY_IMAGE, customCardImg, 1);
            getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_AUTO, 0);
            getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_CUSTOM, 1);
            if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
                chunkStrategyCard.selectRows(0);
            } else if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
                chunkStrategyCard.selectRows(1);
            }
        } else {
            // 存在知识或者审核，直接展示已经选择的策略。
            getModel().createNewEntryRow(ENTRY_CHUNK_STRATEGY);
            if (CHUNK_STRATEGY_AUTO.equals(strategy)) {
                getModel().setValue(PROP_STRATEGY_TITLE, autoCardName, 0);
                getModel().setValue(PROP_STRATEGY_IMAGE, autoCardImg, 0);
                getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_AUTO, 0);
            } else if (CHUNK_STRATEGY_CUSTOM.equals(strategy)) {
                getModel().setValue(PROP_STRATEGY_TITLE, customCardName, 0);
                getModel().setValue(PROP_STRATEGY_IMAGE, customCardImg, 0);
                getModel().setValue(PROP_STRATEGY_VALUE, CHUNK_STRATEGY_CUSTOM, 0);
            }
            chunkStrategyCard.selectRows(0);
        }
    }

    /**
     * A record opened for adding new is never locked, even when hasKnowledge returned true.
     */
    private void setLock() {
        if (OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            return;
        }
        getView().setEnable(false, lockFields);
    }

    /**
     * Fills only blank values (data source community, update strategy week, chunk strategy custom)
     * and leaves set values untouched. Because custom is the default, a new library cannot be
     * saved until separators are entered unless auto is picked.
     */
    private void loadEmptyField() {
        // 数据源
        String dataSource = (String)getModel().getValue(PROP_DATA_SOURCE);
        if (StringUtils.isEmpty(dataSource)) {
            getModel().setValue(PROP_DATA_SOURCE, "community");
        }
        // 更新策略
        String updateStrategy = (String)getModel().getValue(PROP_UPDATE_STRATEGY);
        if (StringUtils.isEmpty(updateStrategy)) {
            getModel().setValue(PROP_UPDATE_STRATEGY, "week");
        }
        // 分块策略
        String chunkStrategy = (String)getModel().getValue(PROP_CHUNK_STRATEGY);
        if (StringUtils.isEmpty(chunkStrategy)) {
            getModel().setValue(PROP_CHUNK_STRATEGY, CHUNK_STRATEGY_CUSTOM);
        }
    }

    /**
     * Counts knowledge rows on the sys route whose group has ftype equal to this library's number.
     * Any count above zero means knowledge exists; a result with no row counts as 0.
     */
    private boolean hasKnowledge() {
        String number = (String)this.getModel().getValue(PROP_NUMBER);
        // The single placeholder is bound to the library number.
        String sql = "select count(1) " + " from t_knl_corpus where fgroupid in (select fid from t_knl_group where ftype = ?)";
        Long count = DB.query(DBRoute.of("sys"), sql, new Object[] { number }, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            }
        });
        return count > 0;
    }

}
