/*
 * A test form for a knowledge repository that runs a vector search for chunks and then asks a
 * language model to answer from them. The search (doFillChunks) writes the found chunks into the
 * entryentity grid and caches the same list, in the same order, in the page cache under
 * "chunklist". The answer step (doAnswer) rebuilds that list, narrows it to the selected rows, and
 * fills a prompt template. It then calls the model either directly or through a background polling
 * task (doAsyncAnswer). When a "content" edit sets the "invalidEntry" page-cache flag, the answer
 * button searches again first. With multi-turn mode on, a session id ties questions to a history
 * cache that refreshHistory shows in the entryh grid.
 */
package kd.bos.gptas.milvus;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.km.IFrameUtil;
import kd.bos.gptas.qa.QACache;
import kd.bos.gptas.qa.QASessionCache;
import kd.bos.gptas.qa.QAUtil;
import kd.bos.gptas.qa.model.LLMAPIMsg;
import kd.bos.gptas.qa.model.QAModel;
import kd.bos.gptas.qa.model.RefFile;
import kd.bos.gptas.qa.model.UserHistoryMessage;
import kd.bos.gptas.qa.webapi.QAService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * Holds no instance state besides static constants, so everything passed between clicks goes
 * through the data model or the page cache.
 */
public class MilvusTestPlugin extends AbstractFormPlugin {
	
	private final static Log logger = LogFactory.getLog(MilvusTestPlugin.class);
	
	/**
	 * The first pattern drops question words, with an optional 're or 's. The second drops
	 * auxiliaries, pronouns, articles and prepositions. The lookahead checks for the following
	 * space without consuming it, so a run of removable words is matched one after another. For
	 * example, "what is the price" becomes " is the price", then " the price", then " price", and
	 * trimming gives "price".
	 */
	private static final String[] rmWWW = new String[] {
			"(^| )(what|who|how|which|where|why)('re|'s)?(?= |$)",
			"(^| )('s|'re|is|are|were|was|do|does|did|don't|doesn't|didn't|has|have|be|there|you|me|your|my|mine|just|please|may|i|should|would|wouldn't|will|won't|done|go|for|with|so|the|a|an|by|i'm|it's|he's|she's|they|they're|you're|as|by|on|in|at|up|out|down)(?= |$)" 
	};
	
	/**
	 * This is a character class of ASCII and full-width punctuation plus tab, CR and LF. With the
	 * plus, each run is deleted in one step. Nothing is put in its place, so "a,b" becomes "ab".
	 */
	private static final String symbols = "[:\\r\\n\\t,，。？?/`!！&\\^%%]+";
	
	private static final boolean test = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit repo = this.getControl("repo");
		repo.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			formShowParameter.setShowApproved(false);
		});
		
		this.addClickListeners(new String[] {"btnok","btnres","btnanswer","btnhis"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// refreshHistory reads this user's id, so a new form already has a session user before any
		// history is shown.
		this.getModel().setItemValueByID("sessionuser", 13466739);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The session id field and the history tab start disabled and hidden. propertyChanged
		// switches them together with the enablemulti checkbox.
		this.getView().setEnable(Boolean.FALSE, new String[] {"sessionid"} );
		this.getView().setVisible(Boolean.FALSE, new String[] {"tabh"} );
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any edit to the question marks the cached chunks as stale for the answer button.
		if(e.getProperty().getName().equals("content"))
			this.getView().getPageCache().put("invalidEntry", "true");
		
		if ( e.getProperty().getName().equals("enablemulti") ) {
			this.getView().setEnable((Boolean)this.getModel().getValue("enablemulti"), new String[] {"sessionid"} );
			this.getView().setVisible((Boolean)this.getModel().getValue("enablemulti"), new String[] {"tabh"} );
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control)evt.getSource();
		switch ( ctl.getKey() ) {
		case "btnok":
			doFillChunks();
			break;
		case "btnanswer":
			// The search runs first, so "chunklist" and the grid rows match the current question
			// before the prompt is built.
			if("true".equals(this.getView().getPageCache().get("invalidEntry")))
				doFillChunks();
			doAnswer();
			break;
		case "btnhis":
			refreshHistory(this.getView());
			break;
		}
	}

	/**
	 * Builds the QA prompt from the chunks cached by the last search rather than searching again.
	 * It checks for a repo and a non-blank question first and returns after a tip if either is
	 * missing.
	 */
	private void doAnswer() {
		DynamicObject repo = (DynamicObject) this.getModel().getValue("repo");
		if ( repo == null ) {
			this.getView().showTipNotification(ResManager.loadKDString( "请选择知识库。", "MilvusTestPlugin_0", "bos-devportal-gptas", new Object[0] ));
			return;
		}
		String question = (String) this.getModel().getValue("content");
		if ( StringUtils.isBlank(question) ) {
			this.getView().showTipNotification( ResManager.loadKDString( "请录入需要检索的内容。", "MilvusTestPlugin_1", "bos-devportal-gptas", new Object[0] ) );
			return;
		}
		// 使用全部在界面显示的chunk， 而不是从milvus返回
		this.getModel().clearNoDataRow();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
		EntryGrid entryentity=this.getView().getControl("entryentity");
		int [] selectRows = entryentity.getSelectRows();
		List<Chunk> chunkAllList = JSON.parseArray(this.getView().getPageCache().get("chunklist"), Chunk.class);

		// Selected grid indexes are mapped to chunk ids through the entry rows, and the cached
		// list keeps only those ids. With no selection, every cached chunk goes into the prompt.
		if ( selectRows!=null && selectRows.length>0 ) {
			Set<Long> selectedChunkIds = new HashSet<>(16);
			for ( int rowIndex : selectRows ) { 
				selectedChunkIds.add(rows.get(rowIndex).getLong("chunkid"));
			}
			chunkAllList.removeIf( o-> !selectedChunkIds.contains(o.getId()) );
		}
		
		boolean chk2000 = (boolean) this.getModel().getValue("chk2000");
		List<Map<String, String>> promptList;
		promptList = QAUtil.createPromptList(repo.getString("number"), chunkAllList, chk2000);
		String actionPrompt = QAUtil.getActionPromptFromFile("prompt/QA.md");

		// The chunks are inserted as JSON. The user-input placeholder takes the raw content field,
		// not the cleaned or summarised text.
		actionPrompt = actionPrompt.replace("{{chunks}}", SerializationUtils.toJsonString(promptList));
		actionPrompt = actionPrompt.replace("{{user_input}}", (String) this.getModel().getValue("content"));
		boolean enableAsync = (boolean) this.getModel().getValue("enableasync");
		
		String chatSessionId = getChatSessionId(this.getView());
		if((boolean) this.getModel().getValue("enablemulti") && StringUtils.isBlank(chatSessionId)) {
			this.getView().showTipNotification(ResManager.loadKDString( "请录入会话ID。", "MilvusTestPlugin_3", "bos-devportal-gptas", new Object[0] ));
		}
		// In async mode the answer button stays disabled until the finally block in doAsyncAnswer
		// enables it again. The random request id links the stored task id to the later polling.
		if (enableAsync) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"btnanswer"} );
			String requestId = UUID.randomUUID().toString();
			QASessionCache qaSessionCache = new QASessionCache(chatSessionId);
			List<UserHistoryMessage> userHistoryMessageList = qaSessionCache.getHistoryMessage();
			// For a follow-up question, the model first rewrites the question using the history.
			// The chunk-based prompt built above is then replaced by buildNextPrompt's prompt.
			if (UserHistoryMessage.isNextQuestion(userHistoryMessageList)) {
				String summaryPrompt = QAUtil.buildSummaryPrompt(question, userHistoryMessageList);
				question = QAUtil.invokePromptService("gptas-default", summaryPrompt, "");
				actionPrompt = QAUtil.buildNextPrompt(question, repo.getString("number"), chatSessionId);
			}
			// The question is stored before the task starts, so the history already holds it while
			// the answer is still being produced.
			qaSessionCache.putHistoryMessageInput(question, actionPrompt); // 问题先入库
			String taskId = QAUtil.invokePromptServiceAsync("gptas-default", actionPrompt, chatSessionId);
			new QACache(requestId).setTaskId(taskId).setExternal(true).save();
			
			// The page ids and the trace id are captured on the request thread. The pool thread
			// reopens the views by id and carries the same trace id.
			final String pageId = this.getView().getPageId();
			final String rootPageId = this.getView().getFormShowParameter().getRootPageId();
			ThreadPools.executeOnce(this.getClass().getName(), ()->doAsyncAnswer(rootPageId, pageId, requestId, RequestContext.get().getTraceId()));
		} else {
			// History is refreshed before and after the call, so the grid also shows the state
			// from before this question.
			refreshHistory(this.getView());
			
			QASessionCache qaSessionCache = new QASessionCache(chatSessionId);
			List<UserHistoryMessage> userHistoryMessageList = qaSessionCache.getHistoryMessage();
			if (UserHistoryMessage.isNextQuestion(userHistoryMessageList)) {
				String summaryPrompt = QAUtil.buildSummaryPrompt(question, userHistoryMessageList);
				question = QAUtil.invokePromptService("gptas-default", summaryPrompt, "");
				actionPrompt = QAUtil.buildNextPrompt(question, repo.getString("number"), chatSessionId);
			}
			String res = QAUtil.invokePromptService("bos_qa_nolib", actionPrompt, chatSessionId);
			
			Markdown markdown = this.getView().getControl("markdownap");
			// The full reply, with its reference block, is stored in history and parsed for chunk
			// ids and files. Only after that are the references stripped for display.
			qaSessionCache.putHistoryMessage(question, actionPrompt, res);
			List<Object> chunkIdList = QAModel.parseChunkIdList(res);
			List<RefFile> refFiles = QAModel.parseRefFileList(res, false);
			new QASessionCache(chatSessionId).putLastRefFile(refFiles);
			res = QAModel.removeRefFile(res);
			markdown.setText(res);
			
			EntryGrid entryGrid = this.getControl("entryentity");
			// 回答中引用到的chunk所在行标绿
			int i = 0;
			for ( DynamicObject row : rows ) {
				long chunkid = row.getLong("chunkid");
				boolean found = false;
				for (Object o : chunkIdList) {
					if ( chunkid == Long.parseLong(o.toString()) ) {
						found = true;
					}
				}
				entryGrid.setRowBackcolor(found?"lightgreen":"", new int[] {i});
				i++; 
			}			
			refreshHistory(this.getView());
		}
	}

	/**
	 * Runs on a pool thread. It polls the QA service for the task stored under requestId, streams
	 * text into the markdown control, and then marks the cited rows.
	 */
	private static void doAsyncAnswer(final String rootPageId, final String pageId, String requestId, final String traceId) {
		RequestContext.get().setTraceId(traceId);
		IFormView formView = SessionManager.getCurrent().getViewNoPlugin(pageId);
		IFormView rootView = SessionManager.getCurrent().getViewNoPlugin(rootPageId);
		Markdown markdown = formView.getControl("markdownap");
		EntryGrid entryGrid = formView.getControl("entryentity");
		try {
			CustomApiResult<LLMAPIMsg> result = null;
		    StringBuilder fullText = new StringBuilder();
		    // Each successful poll adds one more piece to the text shown, so pieces "Hel" then
		    // "lo" display "Hel" and then "Hello". The loop stops when the call fails, the data
		    // reports failure, or the end flag is set. Each pass pushes the view to the browser
		    // over the websocket.
		    do {
		    	result = new QAService().qaPolling("", "", requestId, 0, "", "", null, "");
		    	if ( !result.isStatus() ) {
		    		markdown.setText(result.getMessage());
		    	} else {
		    		if ( !result.getData().isStatus() ) {
			    		markdown.setText(result.getData().getErrMsg());
		    		} else {
		    			fullText.append(result.getData().getData().getLlmValue());
		    			markdown.setText(fullText.toString());
		    		}
		    	}
		    	IFrameUtil.sendFormActionByWS(rootView, formView);
		    } while ( result.isStatus() && result.getData().isStatus() && !result.getData().getData().isEnd() );

		    // 轮询结束后从缓存读取引用的chunk
		    QACache qaCache = new QACache(requestId);
		    // Cited chunk ids are read from the request cache only after polling has ended.
		    String [] chunkIdList = qaCache.getRef();
			// 回答中引用到的chunk所在行标绿
			DynamicObjectCollection rows = formView.getModel().getEntryEntity("entryentity");
			int i = 0;
			for ( DynamicObject row : rows ) {
				long chunkid = row.getLong("chunkid");
				boolean found = false;
				for (String o : chunkIdList) {
					if ( chunkid == Long.parseLong(o) )
						found = true;
				}
				entryGrid.setRowBackcolor(found?"lightgreen":"", new int[] {i});
				i++; 
			}			
			refreshHistory(formView);
		} catch (Exception ex) {
			logger.error(ex);
			formView.showTipNotification(ex.getMessage());
		} finally {
	    	// This runs on success or failure. It releases the request cache, enables the answer
	    	// button again and pushes the final view state.
	    	QACache qaCache = new QACache(requestId);
	    	qaCache.setExternal(false);
	    	qaCache.release();
			formView.setEnable(Boolean.TRUE, new String[] {"btnanswer"} );
			IFrameUtil.sendFormActionByWS(rootView, formView);
		}
	} // async answer
	
	/**
	 * Separator characters are removed first and the word patterns run after, in array order. The
	 * result depends on this order. A word is removed with the space before it, whatever its case,
	 * so the words left keep one space between them.
	 */
	private static String removeWhy(String input) {
		Pattern pattern = Pattern.compile( symbols );
        Matcher matcher = pattern.matcher(input);
        input = matcher.replaceAll("");
		// For example, "What is the price?" first loses "?" to the separator pass and then reduces
		// to "price" through the word patterns.
		for (String s : rmWWW) {
			pattern = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(input);
			input = matcher.replaceAll("");
		}
		return input.trim();
	}
	
	/**
	 * Rewrites the question only when the session history marks it as a follow-up. Otherwise it is
	 * returned unchanged. With multi-turn off, the history is read under the empty session id.
	 */
	private String summaryQuestion(String question) {
		// 历史有问题、回答的情况下，对问题进行精简
		String chatSessionId = getChatSessionId(this.getView());
		List<UserHistoryMessage> userHistoryMessageList = new QASessionCache(chatSessionId).getHistoryMessage();
		if ( UserHistoryMessage.isNextQuestion(userHistoryMessageList) ) {
			String summaryPrompt = QAUtil.buildSummaryPrompt(question, userHistoryMessageList);
			question = QAUtil.invokePromptService("bos_qa_nolib", summaryPrompt);
		} 
		return question;
	}

	/**
	 * Returns the empty string when multi-turn is off. Otherwise it returns the field as entered,
	 * which may be blank.
	 */
	private static String getChatSessionId(IFormView view) {
		// 获取chatSessionId
		boolean enablemulti = (boolean) view.getModel().getValue("enablemulti");
		if ( !enablemulti ) {
			return "";
		}
		return (String) view.getModel().getValue("sessionid");
	}
	
	// 查询milvus
	private void doFillChunks() {
		DynamicObject repo = (DynamicObject) this.getModel().getValue("repo");
		if ( repo == null ) {
			this.getView().showTipNotification(ResManager.loadKDString( "请选择知识库。", "MilvusTestPlugin_0", "bos-devportal-gptas", new Object[0] ));
			return;
		}
		String question = (String) this.getModel().getValue("content");
		if ( StringUtils.isBlank(question) ) {
			this.getView().showTipNotification( ResManager.loadKDString( "请录入需要检索的内容。", "MilvusTestPlugin_1", "bos-devportal-gptas", new Object[0] ) );
			return;
		}
		
		boolean chkrmww = (boolean)this.getModel().getValue("chkremovewhy");
		if ( chkrmww ) {
			question = removeWhy(question);
		}
		question = summaryQuestion(question);
		// The text actually searched is shown, so the user can compare it with what they typed.
		this.getModel().setValue("sumamry", question);
		
		String chatSessionId = getChatSessionId(this.getView());
		List<Chunk> chunkList = QAUtil.searchChunkList(question, repo.getString("number"), (Integer)this.getModel().getValue("top"), chatSessionId);
		// The chunks now match the question, so the answer button does not search again until it is edited.
		this.getView().getPageCache().put("invalidEntry", "false");
		// Old rows are deleted even when the search finds nothing, so the grid never shows chunks
		// from an earlier question.
		this.getModel().deleteEntryData("entryentity");
		if ( !chunkList.isEmpty() ) {
			this.getModel().batchCreateNewEntryRow("entryentity", chunkList.size());
			QFilter qFilter = new QFilter("segmententity.id", "in", chunkList.stream().map( Chunk::getId ).toArray());
			// This looks up each chunk's segment id to get its corpus id, content length and group
			// number. Each map entry is keyed by segment id.
			DynamicObjectCollection query = QueryServiceHelper.query("knl_corpus", "id,segmententity.id,length(inputcontent_tag) as inputcontent_tag,group.number", new QFilter[] {qFilter});
			Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(16);
			for (DynamicObject dynamicObject : query) {
				map.put(dynamicObject.getLong("segmententity.id"), dynamicObject);
			}
			
			int i = 0;
			IDataEntityProperty property = this.getModel().getDataEntityType().findProperty("article");
			DynamicObject data = this.getModel().getDataEntity(true);
			DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
			// Row i receives chunkList element i, which keeps the grid, the map lookups and the
			// cached list aligned.
			for (Chunk chunk : chunkList) {
				this.getModel().setValue("chunk", chunk.getChunk(),i);
				this.getModel().setValue("chunk_tag", chunk.getChunk(),i);
				this.getModel().setValue("score", chunk.getScores(),i);
				this.getModel().setItemValueByID(property, rows.get(i),
						map.get(chunk.getId()).getString("id"),false);
				this.getModel().setValue("chunkid", chunk.getId(),i);
				this.getModel().setValue("articlecount", map.get(chunk.getId()).getString("inputcontent_tag"),i);
				// The chunk length counts characters of the chunk text and is 0 when the text is
				// null.
				this.getModel().setValue("chunkcount", chunk.getChunk()==null? 0: chunk.getChunk().length(),i);
				this.getModel().setValue("groupnumber", map.get(chunk.getId()).getString("group.number"),i);
				i++;
			}
		} 
		// The list is cached in the same order as the rows, so doAnswer can rebuild and filter
		// it later; an empty search caches an empty list.
		this.getView().getPageCache().put("chunklist", JSON.toJSONString(chunkList));
	}

	// 刷新会话历史信息
	private static void refreshHistory(IFormView view) {
		// Does nothing with multi-turn off. Otherwise it loads the session cache for the form's
		// session user and shows the referenced chunk ids as text, for example "[1, 2]". It also
		// shows the last reference files as JSON and rebuilds entryh with one row per history
		// message.
		boolean enablemulti = (boolean) view.getModel().getValue("enablemulti");
		if ( !enablemulti ) return ;
		String chatSessionId = getChatSessionId(view);
		QASessionCache qaSessionCache = new QASessionCache(chatSessionId);
		DynamicObject user = (DynamicObject) view.getModel().getValue("sessionuser");
		qaSessionCache.setUserForTest(user.getLong("id"));
		String [] chunkList = qaSessionCache.getChunkList();
		view.getModel().setValue("refchunkid", Arrays.deepToString(chunkList));
		List<RefFile> lastRefFile = qaSessionCache.getLastRefFile();
		view.getModel().setValue("lastreffile", SerializationUtils.toJsonString(lastRefFile));
		
		view.getModel().deleteEntryData("entryh");
		List<UserHistoryMessage> userHistoryMessages = qaSessionCache.getHistoryMessage();
        if ( userHistoryMessages != null && !userHistoryMessages.isEmpty() ) {
			view.getModel().batchCreateNewEntryRow("entryh", userHistoryMessages.size());
			int i = 0;
			for (UserHistoryMessage userHistoryMessage : userHistoryMessages) {
				view.getModel().setValue("hquestion", userHistoryMessage.getUser(),i);
				view.getModel().setValue("hquestion_tag", userHistoryMessage.getUser(),i);
				view.getModel().setValue("hanswer", userHistoryMessage.getAssistant(),i);
				view.getModel().setValue("hanswer_tag", userHistoryMessage.getAssistant(),i);
				i++;
			}
        }
	}
}
