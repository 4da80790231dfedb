/*
 * Runs the tree list of knowledge corpus entries. initialize copies the "type" and "repoid" custom
 * parameters into the page cache, where the import dialogs, beforeDoOperation and closedCallBack
 * later read them. afterBindData shows or hides the three import toolbar items according to
 * "datasource" and "assistanttype". itemClick opens the matching modal form. closedCallBack then
 * imports the picked articles through ArticleHandler, or reports import-code errors and refreshes
 * the list. Any export of the list is rejected.
 */
package kd.bos.gptas.km.knowledage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 知识语料列表插件
 */
public class KnowledageCorpusListPlugin extends AbstractTreeListPlugin {
	@Override
	public void initialize() {
		super.initialize();
		// The cast assumes this list was opened with a ListShowParameter.
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (formShowParameter != null) {
			String type = (String) formShowParameter.getCustomParam("type");
			if (StringUtils.isNotBlank(type)) {
				// A type is cached only when non-blank, so later reads return null when the
				// parameter is missing or blank.
				this.getView().getPageCache().put("type", type);
			}
			String repoId = (String) formShowParameter.getCustomParam("repoid");
			// Unlike type, repoid is cached whenever it is non-null, even if blank.
			if (repoId != null) {
				this.getView().getPageCache().put("repoid", repoId);
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	public void afterBindData(EventObject e) {
		ListShowParameter lsp = (ListShowParameter) getView().getFormShowParameter();
		Object dataSource = lsp.getCustomParam("datasource");

		// All three items start hidden. A null or "community" datasource shows importarticle and
		// importknl. A "local" datasource shows importcode for code_gen_kingscript or
		// code_gen_java, or importknl for knowledge_qa. Any other value leaves all three hidden.
		boolean isUpdateKnlVisible = false;
		boolean isImportKnlVisible = false;
		boolean isImportCodeVisible = false;

		if (null == dataSource || "community".equals(dataSource)) {
			isUpdateKnlVisible = true;
			isImportKnlVisible = true;
		} else if ("local".equals(dataSource)) {
			ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			if (null != formShowParameter) {
				String assistantType = (String) formShowParameter.getCustomParam("assistanttype");
				if ("code_gen_kingscript".equals(assistantType) || "code_gen_java".equals(assistantType)) {
					isImportCodeVisible = true;
				} else if ("knowledge_qa".equals(assistantType)) {
					isImportKnlVisible = true;
				}
			}
		}

		// The flag named isUpdateKnlVisible drives the importarticle item.
		getView().setVisible(isUpdateKnlVisible, "importarticle");
		getView().setVisible(isImportKnlVisible, "importknl");
		getView().setVisible(isImportCodeVisible, "importcode");
	}

	public void setFilter(SetFilterEvent e) {
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (formShowParameter != null) {
			String type = (String) formShowParameter.getCustomParam("type");
			if (StringUtils.isNotBlank(type)) {
				// Entries are filtered on the type of their group, reached through the group
				// field.
				e.addCustomQFilter(new QFilter("group.type", "=", type));
			}
		}
	}

	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
		case "importarticle":
			this.openImportArticleForm();
			break;
		case "importcode":
			this.openImportCodeForm();
			break;
		case "importknl":
			this.openImportKnowledgeForm();
			break;
		default:
			break;
		}
	}

	public void beforeExportFile(BeforeExportFileEvent e) {
		// Throwing here stops every export of this list.
		throw new KDBizException(ResManager.loadKDString("不支持导出知识。",
				"KnowledageCorpusListPlugin_1", "bos-devportal-gptas", new Object[0]));
	}

	/**
	 * 打开导入知识表单页面
	 */
	private void openImportArticleForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("import_option");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "selectdomain" is the key closedCallBack uses to recognise this dialog's
		// result.
		showParameter.setCloseCallBack(new CloseCallBack(this, "selectdomain"));
		getView().showForm(showParameter);
	}

	/**
	 * 导入代码
	 */
	private void openImportCodeForm() {
		Map<String, Object> focusNode = ((TreeView) getView().getControl("treeview")).getTreeState().getFocusNode();
		Object parentId = focusNode.get("parentid");
		// The focused node must have a parent id, so a root node is refused.
		if (StringUtils.isBlank(parentId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个非根节点。",
					"KnowledageCorpusListPlugin_0", "bos-devportal-gptas", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_importcode");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "importcode"));

		String type = getView().getPageCache().get("type");
		if (StringUtils.isNotBlank(type)) {
			showParameter.setCustomParam("type", type);
		}

		// The whole focus node map is passed as a JSON string.
		showParameter.setCustomParam("focusnode", SerializationUtils.toJsonString(focusNode));
		getView().showForm(showParameter);
	}

	/**
	 * 导入知识
	 */
	private void openImportKnowledgeForm() {
		Map<String, Object> focusNode = ((TreeView) getView().getControl("treeview")).getTreeState().getFocusNode();
		Object parentId = focusNode.get("parentid");
		if (StringUtils.isBlank(parentId)) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个非根节点。",
					"KnowledageCorpusListPlugin_0", "bos-devportal-gptas"));
			return;
		}
		// No close callback is set, so this dialog produces no closedCallBack event.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("import_knowledge");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The focused node's id is passed as the target group.
		showParameter.setCustomParam("group", focusNode.get("id"));

		String libNumber = getPageCache().get("type");
		if (StringUtils.isNotBlank(libNumber)) {
			showParameter.setCustomParam("libNumber", libNumber);
		}

		getView().showForm(showParameter);
	}

	/**
	 * 操作之前事件
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		if (source instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) source;
			String opKey = operate.getOperateKey();
			// Only these three operations receive repoid, entity id and app id as option
			// variables.
			if ("unsubmit".equals(opKey) || "submit".equals(opKey) || "importarticle".equals(opKey)) {
				operate.getOption().setVariableValue("repoid", this.getView().getPageCache().get("repoid"));
				operate.getOption().setVariableValue("entityid", operate.getEntityId());
				operate.getOption().setVariableValue("appid", this.getView().getFormShowParameter().getAppId());
			}

			String type = this.getView().getPageCache().get("type");
			// type is set on every operation, as null when nothing was cached.
			operate.getOption().setVariableValue("type", type);
			if (type != null)
				switch (type) {
				case "cosmic_qa":
					operate.getOption().setVariableValue("assistant_type", "cosmic_qa");
					break;
				case "cosmic_codegen_kingscript":
				case "cosmic_codegen_java":
					operate.getOption().setVariableValue("assistant_type", "cosmic_codegen");
					break;
				default:
					break;
				}
		}
	}

	/**
	 * 选择知识领域后，点击确定按钮才触发
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvt) {
		String actionId = closedCallBackEvt.getActionId();
		Object returnData = closedCallBackEvt.getReturnData();
		if ("selectdomain".equals(actionId) && returnData != null) {
			// appid and entityid are written to the cache first, so the copied map below carries
			// them along with any cached type and repoid.
			String appId = getView().getFormShowParameter().getAppId();
			String entityId = ((IListView) getView()).getBillFormId();
			getPageCache().put("appid", appId);
			getPageCache().put("entityid", entityId);

			Map<String, Object> paramMap = new HashMap<String, Object>(getView().getPageCache().getAll());
			// The returned data must be an ArrayList, such as the list of checked group ids a
			// picker hands back.
			ArticleHandler.importArticle((ArrayList) returnData, paramMap);
		} else if ("importcode".equals(actionId)) {
			Map<String, Object> result = (Map<String, Object>) returnData;
			// success is compared as the string "true". On failure, the first detail entry is
			// parsed as JSON and its "errorMsgs" list is joined with newlines.
			if (result != null && !"true".equals(result.get("success"))) {
				String detail = ((List<String>) result.get("detail")).get(0);
				getView().showErrorNotification(String.join("\n", (List<String>) SerializationUtils.fromJsonString(detail, Map.class).get("errorMsgs")));
			}
			// The list is refreshed whenever the importcode dialog closes, even when it returned
			// nothing.
			getView().invokeOperation("refresh");
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("importcode".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
	}
}
