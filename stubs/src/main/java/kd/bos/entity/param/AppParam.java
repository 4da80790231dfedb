// Stand-in: which application's parameters are read (the one organisation and view here, so only the app counts).
package kd.bos.entity.param;

public class AppParam {
	private String appId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setOrgId(long orgId) {
	}

	public void setViewType(String viewType) {
	}
}
