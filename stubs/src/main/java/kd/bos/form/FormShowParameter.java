// Stand-in: the platform's parameter for showing a form: form id, custom parameters, open style,
// status, close call-back and the pages it belongs to.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.id.ID;

public class FormShowParameter {
	private String formId;
	private String caption;
	private String appId;
	private String pageId = ID.genStringId();
	private String parentPageId;
	private String rootPageId;
	private OperationStatus status = OperationStatus.ADDNEW;
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private String shareId;
	private Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	/** The share link the form was opened from, if any. */
	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}
}
