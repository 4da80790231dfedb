/*
 * Lets a user edit one knowledge corpus record: its content is shown in a Markdown control, cut
 * into rows of the "segmententity" entry, and handed to the save, submit and unsubmit operations
 * with some context. On bind, the "repoid" and "type" values are copied from the parent view's
 * page cache into this one. "type" is used as an assistant number to look up the assistant type in
 * "corpus_libs", and that type decides which fields are shown and which splitter cuts the content.
 * Before save or submit, the Markdown text is written back to "inputcontent_tag" and split if the
 * entry is empty; editing "inputcontent_tag" directly clears the entry and rebuilds it. Before
 * submit and unsubmit, page-cache values are passed as operation variables that the operation
 * plugins read.
 */
package kd.bos.gptas.km.knowledage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.gptas.km.splitter.ISplitter;
import kd.bos.gptas.km.splitter.JavaCodeSplitter;
import kd.bos.gptas.km.splitter.KingScriptSplitter;
import kd.bos.gptas.km.splitter.TextSplitter;
import kd.bos.gptas.km.splitter.TextSplitterProvider;
import kd.bos.gptas.km.splitter.VideoSplitter;
import kd.bos.gptas.km.splitter.utils.RecursiveCharacterTextSplitter;
import kd.bos.gptas.km.splitter.utils.VideoTextSplitter;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeCorpusFormPlugin extends AbstractBasePlugIn
{
	private static final Logger log = LoggerFactory.getLogger(KnowledgeCorpusFormPlugin.class);
	private static final String PROP_GROUP = "group";
	private static final String PROP_GROUP_ID = "group_id";
	/**
	 * Page cache key that carries the group id from a new or saveandnew operation to
	 * afterCreateNewData of the record that opens next.
	 */
	private static final String CACHE_GROUP = "knl_group";

	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		// Only the "edit" button is listened to; click opens the segment editor for it.
		this.addClickListeners(new String [] {
				"edit"
		});
	}	
	
	@Override
	public void afterBindData(EventObject e)
	{
		// Runs first on bind, so the page cache holds "repoid" and "type" for later splitting and
		// operations.
		setControlVisible();
		String sampleText = (String) this.getModel().getValue("inputcontent_tag");
		Markdown md = (Markdown) this.getView().getControl("markdownap");
		// Content without a leading fence gets "```\n" in front so the Markdown shows it as code;
		// for example, "abc" becomes "```\nabc". updateValBeforeSave strips this prefix again
		// before saving.
		if (!sampleText.trim().startsWith("```")) 
		{
			md.setText("```\n" + sampleText);
		}
		else 
		{
			md.setText(sampleText);
		}
	
		// Sets edit or preview mode from the form status and the record status.
		updateMarkdown();
	}

	@Override
	public void afterCreateNewData(EventObject e)
	{
		// A group id left by a previous new or saveandnew operation pre-fills the group of the new
		// record.
		String group = this.getView().getPageCache().get(CACHE_GROUP);
		if (StringUtils.isNotBlank(group))
		{
			getModel().setValue("group", Long.valueOf(group));
		}
	}

	/**
	 * Shows the script template field ("tstype") and the code description field ("codedes") only
	 * for the assistant types that use them. Nothing changes when there is no parent view or the
	 * parent has no "type".
	 */
	private void setControlVisible() {
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			String repoId = parentView.getPageCache().get("repoid");
			if (repoId != null)
				getView().getPageCache().put("repoid", repoId);
			String assistantNumber = parentView.getPageCache().get("type");
			if (assistantNumber != null) {
				getView().getPageCache().put("type", assistantNumber);
				// The lookup returns null when no corpus_libs record matches assistantNumber.
				String assistantTypeNumber = (String) getAssistantPropValue(assistantNumber,"assistanttypenum");
				// Both fields stay hidden for "knowledge_qa", for no type and for any type not listed.
				boolean tsTypeVisible = false, codeDesVisible = false;
				switch (assistantTypeNumber == null ? "" : assistantTypeNumber) {
					case "knowledge_qa":
						break;
					case "code_gen_kingscript":
						tsTypeVisible = true;
						codeDesVisible = true;
						break;
					case "code_gen_java":
						codeDesVisible = true;
						break;
				}
				getView().setVisible(tsTypeVisible,"tstype");
				getView().setVisible(codeDesVisible,"codedes");
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) 
	{				
		String propName = e.getProperty().getName();

		// Only the first change in the change set is read; its new value feeds the split for
		// "inputcontent_tag".
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propName) 
		{
		case "tstype":
			// Picking a script template loads the "ide_pluginscript" record with that id and shows
			// its script text fenced as code; a missing record shows an empty block.
			if (StringUtils.isNotBlank(newValue))
			{
				String templateId = (String) this.getModel().getValue("tstype");
				DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId,"ide_pluginscript");
				String content = scriptObj == null ? "" : scriptObj.getString("txt_scriptcontext_tag");
				String markdownText = "```\n" + content + "\n```";
				Markdown md = (Markdown) this.getView().getControl("markdownap");
				md.setText(markdownText);
			}
		case "number":
			updateFilePathValue();
			break;
		case "inputcontent_tag" :
			// Editing the content directly always discards the existing segments and splits again.
			splitToChunks((String) newValue, true);	
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) 
		{
			Button button = (Button)source;
			String key = button.getKey();

			if ("edit".equals(key)) 
			{
				showSegmentForm();
			}
		}
	}

	private void showSegmentForm() {
		EntryGrid segmentGrid = this.getControl("segmententity");
		int[] selRow = segmentGrid.getSelectRows();
		// 未选中行时不弹出编辑界面，只取第一行选中数据
		if (selRow.length == 0)
		{
			return;
		}

		DynamicObject segmentDynamicObj = ((DynamicObjectCollection)getModel().getDataEntity(true).get("segmententity")).get(selRow[0]);
		String segmentContent = segmentDynamicObj.getString("segment_tag");
		
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_segment");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		// The row's "seq" and text go to the editor, which returns them as "row" and "segment_tag"
		// to closedCallBack.
		showParameter.setCustomParam("seq", segmentDynamicObj.get("seq"));
		showParameter.setCustomParam("segment", segmentContent);

		// 设置回调标识
		showParameter.setCloseCallBack(new CloseCallBack(this, "edit_segment"));
		this.getView().showForm(showParameter);	
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		AbstractOperate operate=(AbstractOperate)args.getSource();
		String operationKey = operate.getOperateKey();

		switch (operationKey)
			{
			case "save":
			case "submit": {
				// Save and submit first copy the Markdown text into the model and split it, so the
				// stored record carries segments.
				updateValBeforeSave();
				break;
			}
			case "new":
			case "saveandnew": {
				// The current group id is cached for afterCreateNewData of the record that opens
				// next.
				this.getPageCache().put(CACHE_GROUP, this.getModel().getValue(PROP_GROUP_ID).toString());
			}
			default:
				break;
		}
		
		if ("unsubmit".equals(operationKey) || "submit".equals(operationKey)) {
			operate.getOption().setVariableValue("repoid",getView().getPageCache().get("repoid"));
			operate.getOption().setVariableValue("entityid", operate.getEntityId());
			operate.getOption().setVariableValue("appid", getView().getFormShowParameter().getAppId());
		}

		String type = getView().getPageCache().get("type");
		// The submit and unsubmit plugins read "type" as the assistant number. It is always set,
		// even when null, while "assistant_type" is set only for the numbers listed below.
		operate.getOption().setVariableValue("type", type);
		if (type != null) {
			switch (type) {
				case "cosmic_qa":
					operate.getOption().setVariableValue("assistant_type", "cosmic_qa");
					break;
				case "cosmic_codegen_kingscript":
				case "cosmic_codegen_java":
					// Both code generation numbers map to the single assistant type
					// "cosmic_codegen"; any other number leaves "assistant_type" unset.
					operate.getOption().setVariableValue("assistant_type", "cosmic_codegen");
					break;
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) 
	{
		// An operation can change the status field, so the Markdown mode is set again after each
		// operation.
		updateMarkdown();

		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)) 
		{
			// A refresh after a successful save or submit reloads the stored data, including the
			// segment rows and their ids. A failed one keeps the user's edits.
			if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess())
			{
				this.getView().invokeOperation("refresh");
			}
		}
	}
	
	private void updateValBeforeSave() {
		this.getModel().getDataEntity(true);
		Markdown md = (Markdown) this.getView().getControl("markdownap");
		String sampleText = md.getText();
		// A blank Markdown leaves the stored content and the segments as they are.
		if (StringUtils.isBlank(sampleText)) 
		{
			return;
		}
		
		// Leading whitespace and then one opening fence are removed, along with the fence's
		// newline when it has one. So "  ```\nabc" is stored as "abc" and "```abc" as "abc"; text
		// with no fence is stored unchanged, its leading whitespace included.
		String ltrimSample = ltrim(sampleText);
		if (ltrimSample.startsWith("```\n")) 
		{
			this.getModel().setValue("inputcontent_tag", ltrimSample.substring(4));
		}
		else if (ltrimSample.startsWith("```"))
		{
			this.getModel().setValue("inputcontent_tag", ltrimSample.substring(3));
		}
		else
		{			
			this.getModel().setValue("inputcontent_tag", sampleText);
		}

		// The file path is refreshed from the number. The split below is not forced, so segment
		// rows that already exist, along with any user edits, are kept.
		updateFilePathValue();

		// 分片
		splitToChunks(sampleText, false);
	}
			
	private void splitToChunks(String content, boolean forceSplit) 
	{
		// The segment entry is filled only when it is empty, and forceSplit deletes the existing
		// rows first. Video data sources use the video splitter; for all other sources the
		// assistant type picks the splitter.
		IDataModel model = this.getModel();
		Object dataSource = model.getValue("datasource");
		
		DynamicObjectCollection segmentEntity = model.getEntryEntity("segmententity");

		if (forceSplit)
		{
			if (!segmentEntity.isEmpty()) 
			{
				model.deleteEntryData("segmententity");
				// The collection is read again after the delete so that the empty check below sees
				// the cleared entry.
				segmentEntity = model.getEntryEntity("segmententity");
			}
		}

		if (segmentEntity.isEmpty()) 
		{
			// 判断是否为视频，如果是，那么用视频分段器
			if (dataSource != null && QAModel.COSMIC_VIDEO == (Long) ((DynamicObject)dataSource).get("id")) 
			{
				ISplitter splitter = new VideoSplitter();
				List<Object> segments  = splitter.split(content, 0);
				batchCreateNewEntryRow(segments, true);
			}
			else
			{
				String assistantNum = getPageCache().get("type");
				String assistantTypeNum = (String) getAssistantPropValue(assistantNum,"assistanttypenum");
				List<Object> segments;
				switch (assistantTypeNum == null ? "" : assistantTypeNum) {
					case "code_gen_java": {
						ISplitter splitter = new JavaCodeSplitter();
						segments = splitter.split(content, 0);
						// The first element from the Java splitter is the code description. It
						// goes to "codedes", and only the remaining elements become segment rows.
						model.setValue("codedes", segments.remove(0));
						break;
					}
					case "code_gen_kingscript": {
						ISplitter splitter = new KingScriptSplitter();
						int chunkSize = (int) getAssistantPropValue(assistantNum,"chunksize");
						// A chunk size of 0 on the assistant falls back to 500.
						segments = splitter.split(content, chunkSize == 0 ? 500 : chunkSize);
						break;
					}
					default: {
						RecursiveCharacterTextSplitter recursiveCharacterTextSplitter = TextSplitterProvider.getRecursiveCharacterTextSplitter(assistantNum);
						// With no library found, the splitter's own defaults are used.
						ISplitter splitter = new TextSplitter(recursiveCharacterTextSplitter != null ? recursiveCharacterTextSplitter : new RecursiveCharacterTextSplitter());
						segments = splitter.split(content, 0);
						break;
					}
				}
            	batchCreateNewEntryRow(segments, false);
			}
		}
	}

	private void batchCreateNewEntryRow(List<Object> segments, boolean isVideo)
	{
		// With no segments, no rows are added.
		if (segments.isEmpty()) 
		{
			return;
		}
		
		IDataModel model = this.getModel();
		// All rows are created at once, and rowKeys[i] is the row index for the i-th segment. Each
		// row is enabled with '1'. Video segments are Paragraph objects that carry both text and
		// time; other segments are stored as they are.
		int[] rowKeys = model.batchCreateNewEntryRow("segmententity", segments.size());
		int i = 0;
		if (isVideo) 
		{
			for (Object seg : segments)
			{
				model.setValue("segment_tag", ((VideoTextSplitter.Paragraph) seg).getContent(), rowKeys[i]);
				model.setValue("segtime", ((VideoTextSplitter.Paragraph) seg).getTime(), rowKeys[i]);
				model.setValue("segenable", '1', rowKeys[i]);
				i++;
			}
		}
		else
		{
			for (Object seg : segments)
			{
				model.setValue("segment_tag", seg, rowKeys[i]);
				model.setValue("segenable", '1', rowKeys[i]);
				i++;
			}
		}
		
		return;
	}
	
	private void updateMarkdown() 
	{
		Markdown md = (Markdown) this.getView().getControl("markdownap");
		// View status always shows a preview; otherwise only status "A" allows editing, and any
		// other status shows a preview.
		if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) 
		{
			md.setModelType(Markdown.Preview);
		}
		else
		{
			String value = (String) this.getModel().getValue("status");
			if ("A".equals(value)) 
			{
				md.setModelType(Markdown.Edit);
			}
			else
			{
				md.setModelType(Markdown.Preview);
			}
		}
	}

	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvt) 
    {
        String actionId = closedCallBackEvt.getActionId();
        Object returnData = closedCallBackEvt.getReturnData();

        // Only the result of the segment editor is handled, and a null return changes nothing.
        if ("edit_segment".equals(actionId) && returnData != null) {
			int row = (int) ((Map)returnData).get("row");
            String segment = (String)((Map)returnData).get("segment_tag");

			// 返回的行号从1开始，分录行索引从0开始
			this.getModel().setValue("segment_tag", segment, row - 1);
		}

        return;
    }

	private void updateFilePathValue() 
	{
		// 获取须要解析的文件的路径
		IDataModel model = this.getModel();
		Object dataSource = model.getValue("datasource");
		// Data sources other than video and input, and a missing data source, leave "filepath"
		// untouched.
		if (dataSource != null) 
		{
			long datasourceId = (Long) ((DynamicObject)dataSource).get("id");
			// Video and input knowledge use the record number as the file path.
			if (QAModel.COSMIC_VIDEO == datasourceId ||
				QAModel.COSMIC_INPUT == datasourceId) 
			{
				this.getModel().setValue("filepath", this.getModel().getValue("number"));
			}
		}
	}

	/**
	 * 根据助手编码获得助手相关属性值
	 * @param assistantNum 助手编码
	 * @param propName 属性名称
	 * @return 属性值，不存在时为null
	 */
	private Object getAssistantPropValue(String assistantNum, String propName) {
		Map<String, Object> propValueMap = new HashMap<String, Object>(10);
		// Reads the cached "corpus_libs" records whose number equals assistantNum and maps
		// "chunksize" and "assistanttypenum" from the first one. Zero or several matches are only
		// logged, and with several matches the first is still used.
		Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("corpus_libs", new QFilter[] {new QFilter("number","=",assistantNum)});
		if (result.size() != 1) {
			log.error(String.format("编码为%s的助手不存在或者存在多个。",assistantNum));
		}
		int chunkSize = 500;
		String assistantTypeNum = "";
		Optional<DynamicObject> optional = result.values().stream().findFirst();
		if (optional.isPresent()) {
			DynamicObject dynamicObject = optional.get();
			chunkSize = dynamicObject.getInt("chunksize");
			propValueMap.put("chunksize", chunkSize);

			DynamicObject assistantType = dynamicObject.getDynamicObject("type");
			// An assistant with no type set gives null.
			assistantTypeNum = assistantType == null ? null : assistantType.getString("number");
			propValueMap.put("assistanttypenum", assistantTypeNum);
		}
		// An unknown propName, or no matching assistant, gives null.
		return propValueMap.get(propName);
	}

	public String ltrim(String value) {
        int len = value.length();
        int st = 0;

        // Skips leading characters at or below ' ', the same test String.trim uses, but only at
        // the start; for example, "  \n```x" becomes "```x".
        while (st < len && value.charAt(st) <= ' ') {
            st++;
        }
        return (st > 0) ? value.substring(st, len) : value;
    }
}
