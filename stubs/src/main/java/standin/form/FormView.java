// Stand-in: the platform's form engine for one page: its model, controls, page cache and the
// plug-ins named in its metadata. Each user action is one request: the plug-ins are created
// anew, initialize and registerListener run, then the event; what the client does in answer
// (a tab it was told to select, a call-back it was asked for, a form to show, a close) runs
// after the request as requests of their own. A button or toolbar item may run an operation
// ("ops": {"<key>": "<operation>"}).
package standin.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import standin.db.Metadata;
import standin.db.Operations;
import standin.db.Orm;

/**
 * Runs each user action as a synchronous request that rebuilds the plug-ins and control listeners,
 * runs the event, then drains the queued client answers and any pending close. What the platform
 * would send to the browser (notifications, messages, urls, control actions) is only kept as
 * notes, actions and log lines here.
 */
public class FormView implements IFormView {
	protected final FormShowParameter fsp;
	protected final String formId;
	protected final JSONObject meta;
	protected final FormView parent;
	protected DataModel model;
	private final Map<String, Control> controls = new LinkedHashMap<>();
	final Map<String, Boolean> visible = new TreeMap<>();
	final Map<String, Boolean> enabled = new TreeMap<>();
	/** what the page showed or did: notifications, messages, opened urls and forms, pushes */
	final List<String> notes = Collections.synchronizedList(new ArrayList<>());
	private final List<Object> actions = Collections.synchronizedList(new ArrayList<>());
	private List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Deque<Runnable> after = new ArrayDeque<>();
	private boolean inRequest;
	boolean closed;
	private Object returnData;

	public FormView(FormShowParameter fsp, FormView parent, String metaNumber) {
		this.fsp = fsp;
		this.formId = fsp.getFormId();
		this.parent = parent;
		this.meta = Metadata.file(metaNumber);
		if (meta == null) {
			throw new IllegalArgumentException("no metadata for form " + metaNumber);
		}
		fsp.setParentPageId(parent == null ? null : parent.getPageId());
		fsp.setRootPageId(parent == null ? fsp.getPageId() : parent.root().getPageId());
		this.model = new DataModel(this, entityType());
	}

	protected BasedataEntityType entityType() {
		return meta.containsKey("fields") || meta.containsKey("entries") || meta.containsKey("entity")
				? Metadata.type(formId) : new BasedataEntityType(formId, null);
	}

	FormView root() {
		return parent == null ? this : parent.root();
	}

	/** The plug-in class names of this page. */
	protected List<String> pluginNames() {
		JSONArray names = meta.getJSONArray("plugins");
		return names == null ? new ArrayList<String>() : names.toJavaList(String.class);
	}

	// ---------- requests

	/** Runs one request: new plug-ins, initialize, registerListener, the event; then what the client does in answer. */
	public void request(Runnable event) {
		boolean outer = !inRequest;
		if (outer) {
			inRequest = true;
			// what earlier requests told the client went with their responses
			actions.clear();
			plugins = new ArrayList<>();
			for (String name : pluginNames()) {
				try {
					AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).newInstance();
					p.setView(this);
					plugins.add(p);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("plug-in " + name, e);
				}
			}
			for (Control c : controls.values()) {
				c.clearListeners();
			}
			fire(AbstractFormPlugin::initialize);
			EventObject e = new EventObject(this);
			fire(p -> p.registerListener(e));
		}
		try {
			event.run();
		} finally {
			if (outer) {
				inRequest = false;
			}
		}
		while (outer && !after.isEmpty()) {
			after.poll().run();
		}
		if (outer && closed) {
			finishClose();
		}
	}

	/** Something the client does after this request, as its own request. */
	public void later(Runnable r) {
		after.add(r);
	}

	public void fire(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	/** Opening: preOpenForm, the data (new or loaded), beforeBindData, afterBindData. */
	void open() {
		request(() -> {
			kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(fsp);
			fire(p -> p.preOpenForm(pre));
			loadData();
			bind();
		});
	}

	protected void loadData() {
		EventObject e = new EventObject(this);
		fire(p -> p.afterCreateNewData(e));
	}

	protected void bind() {
		EventObject e = new EventObject(this);
		fire(p -> p.beforeBindData(e));
		fire(p -> p.afterBindData(e));
	}

	/** The user clicks a control. */
	public void click(String key) {
		if (!isEnabled(key)) {
			throw new IllegalStateException(key + " is hidden or disabled");
		}
		request(() -> {
			Control c = getControl(key);
			kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(c);
			for (ClickListener l : c.listeners(ClickListener.class)) {
				l.beforeClick(before);
			}
			if (before.isCancel()) {
				Forms.log(this, "click " + key + " cancelled");
				return;
			}
			for (ClickListener l : c.listeners(ClickListener.class)) {
				l.click(new EventObject(c));
			}
			String op = meta.getJSONObject("ops") == null ? null : meta.getJSONObject("ops").getString(key);
			if (op != null) {
				operate(op);
			}
		});
	}

	/** The user (or the client, after activeTab) selects a tab page. */
	public void selectTab(String tabKey, String page) {
		request(() -> {
			Tab tab = getControl(tabKey);
			tab.setCurrentTab(page);
			for (TabSelectListener l : tab.listeners(TabSelectListener.class)) {
				l.tabSelected(new TabSelectEvent(tab, page));
			}
		});
	}

	// ---------- operations

	/** The entity an operation of this page writes, or null when the page writes none. */
	protected String operationEntity() {
		return model.getDataEntityType().getAlias() == null ? null : model.getDataEntityType().getName();
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		OperationResult[] result = new OperationResult[1];
		request(() -> result[0] = operate(operateKey));
		return result[0];
	}

	protected OperationResult operate(String operateKey) {
		String entity = operationEntity();
		FormOperate op = new FormOperate(operateKey, entity != null ? entity : formId);
		op.setType(Operations.spec(entity != null ? entity : formId, operateKey).getString("type"));
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
		fire(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			Forms.log(this, "operation " + operateKey + " cancelled");
			return new OperationResult();
		}
		OperationResult result = write(op.getType(), operateKey, entity, op);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
		fire(p -> p.afterDoOperation(after));
		return result;
	}

	protected OperationResult write(String type, String operateKey, String entity, FormOperate op) {
		OperationResult result = new OperationResult();
		switch (type) {
		case "new":
			fsp.setStatus(OperationStatus.ADDNEW);
			model.setData(new DynamicObject(model.getDataEntityType()));
			loadData();
			bind();
			break;
		case "refresh":
			Object pk = model.getDataEntity().getPkValue();
			DynamicObject fresh = entity == null ? null : Orm.loadOne(model.getDataEntityType(), pk);
			if (fresh != null) {
				model.setData(fresh);
				bind();
			}
			break;
		case "close":
			close();
			break;
		default:
			if (entity == null || !Operations.WRITES.contains(type)) {
				break;
			}
			result = Operations.execute(operateKey, entity, new DynamicObject[] { model.getDataEntity() }, op.getOption());
			report(operateKey, result);
			break;
		}
		return result;
	}

	protected void report(String operateKey, OperationResult result) {
		if (result.isSuccess()) {
			Forms.log(this, "success: " + operateKey + " done (" + result.getSuccessPkIds().size() + ")");
		}
		for (OperateErrorInfo error : result.getAllErrorInfo()) {
			Forms.log(this, "error: " + operateKey + " " + error.getPkValue() + ": " + error.getMessage());
		}
	}

	// ---------- closing

	@Override
	public void close() {
		closed = true;
		if (!inRequest) {
			finishClose();
		}
	}

	private void finishClose() {
		if (!Forms.remove(this)) {
			return;
		}
		Forms.log(this, "closed" + (returnData == null ? "" : ", returned " + Render.value(returnData)));
		CloseCallBack callBack = fsp.getCloseCallBack();
		if (parent != null && callBack != null) {
			ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
			parent.request(() -> parent.fire(p -> {
				if (callBack.getPlugin() == null || p.getClass() == callBack.getPlugin().getClass()) {
					p.closedCallBack(e);
				}
			}));
		}
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	// ---------- IFormView

	@Override
	public String getPageId() {
		return fsp.getPageId();
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			c = Controls.create(this, key);
			c.bind(this, key);
			controls.put(key, c);
		}
		return (T) c;
	}

	Map<String, Control> controls() {
		return controls;
	}

	/** The kind of field the key names on this page's model, or null. */
	String fieldKind(String key) {
		kd.bos.dataentity.metadata.IDataEntityProperty p = model.getDataEntityType().findProperty(key);
		return p == null ? null : ((DynamicProperty) p).getKind();
	}

	@Override
	public IPageCache getPageCache() {
		// A new PageCache object is made on each call, keyed only by the page id.
		return new PageCache(getPageId());
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IFormView getViewNoPlugin(String pageId) {
		return Forms.page(pageId);
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return fsp;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> type) {
		// Only IPageCache is served by this stub; any other service type gives null, where the
		// platform's view also hands out its other view services.
		return type == IPageCache.class ? (T) getPageCache() : null;
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		// Forms shown in an IFrame are dropped here without a note or log, while the platform
		// embeds them in the page.
		if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.IFrame) {
			return;
		}
		Forms.log(this, "show form " + Forms.formIdOf(parameter));
		notes.add("opened form " + Forms.formIdOf(parameter));
		later(() -> Forms.open(parameter, this));
	}

	@Override
	public void addClientCallBack(String name) {
		later(() -> request(() -> fire(p -> p.clientCallBack(new ClientCallBackEvent(this, name)))));
	}

	private void note(String kind, String message) {
		note(kind + ": " + message);
	}

	/** Something the page shows or did, kept for `show` and printed after the command. */
	public void note(String text) {
		notes.add(text);
		Forms.log(this, text);
	}

	@Override
	public void showTipNotification(String message) {
		note("tip", message);
	}

	@Override
	public void showErrorNotification(String message) {
		note("error", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		note("success", message);
	}

	@Override
	public void showMessage(String message, String detail, MessageTypes type) {
		// The message type is ignored here: message and detail become one note, while the platform
		// shows a message box of the given type.
		note("message", message + (detail == null ? "" : " | " + detail));
	}

	@Override
	public void showLoading(LocaleString text) {
		// Only logged in this stub; the platform shows or hides a loading mask on the client.
		Forms.log(this, "loading: " + text);
	}

	@Override
	public void hideLoading() {
		Forms.log(this, "loading hidden");
	}

	@Override
	public void setVisible(Boolean value, String... keys) {
		for (String k : keys) {
			visible.put(k, value);
		}
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		for (String k : keys) {
			enabled.put(k, value);
		}
	}

	public boolean isEnabled(String key) {
		return !Boolean.FALSE.equals(enabled.get(key)) && !Boolean.FALSE.equals(visible.get(key));
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void openUrl(String url) {
		Forms.lastUrl = url;
		note("open url", url);
	}

	/** A client action of a control (what the browser is told to do), kept until the page's actions are sent. */
	public void action(String key, String method, Object args) {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("key", key);
		a.put("method", method);
		a.put("args", args);
		actions.add(a);
	}

	@Override
	public void sendFormAction(IFormView view) {
		FormView other = (FormView) view;
		if (other == this) {
			return;
		}
		synchronized (other.actions) {
			actions.addAll(other.actions);
			other.actions.clear();
		}
	}

	@Override
	public List<Object> getActionResult() {
		synchronized (actions) {
			List<Object> result = new ArrayList<>(actions);
			actions.clear();
			return result;
		}
	}

	/** The page's state as lines "key: value", for the console. */
	public List<String> describe() {
		List<String> lines = new ArrayList<>();
		lines.add("form: " + formId + " (" + kind() + ", page " + getPageId() + ")");
		Render.model(model, lines);
		for (Map.Entry<String, Boolean> v : visible.entrySet()) {
			lines.add(v.getKey() + ".visible: " + v.getValue());
		}
		for (Map.Entry<String, Boolean> v : enabled.entrySet()) {
			lines.add(v.getKey() + ".enabled: " + v.getValue());
		}
		for (Control c : new ArrayList<>(controls.values())) {
			c.describe(lines);
		}
		synchronized (notes) {
			for (int i = 0; i < notes.size(); i++) {
				lines.add("note " + (i + 1) + ": " + notes.get(i));
			}
		}
		return lines;
	}

	protected String kind() {
		return "form";
	}
}
